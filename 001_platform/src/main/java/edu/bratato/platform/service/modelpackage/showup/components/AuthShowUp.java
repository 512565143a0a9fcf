/*
 * Builds the authorization-model category as a three-level tree: a root "Category" node, one
 * nested category for attribute access rules, and one leaf per rule returned by ObjAuthService.
 * Each call re-reads all rules from the service, so the tree reflects the rules present at call
 * time rather than a cached copy.
 */
package edu.bratato.platform.service.modelpackage.showup.components;

import edu.bratato.platform.domain.modeler.AttrAccessRuleDO;
import edu.bratato.platform.service.modeler.ObjAuthService;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.showup.Showable;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthShowUp implements Showable {
    @Autowired
    ObjAuthService objAuthService;

    @Override
    public Integer getShowNumber() {
        return 50;
    }

    @Override
    public ShowUpItem getOneItem(Environment env) {
        ShowUpItem showUpItem = new ShowUpItem();
        showUpItem.setKeyInType("AuthModel");
        showUpItem.setTitle("授权模型");
        showUpItem.setType("Category");

        //属性授权规则
        ShowUpItem attrAccessRuleItem = new ShowUpItem();
        attrAccessRuleItem.setKeyInType("AttrAccessRule");
        attrAccessRuleItem.setTitle("属性授权规则");
        attrAccessRuleItem.setOriginTitle("属性授权规则");
        attrAccessRuleItem.setType("Category");

        List<AttrAccessRuleDO> attrAccessRuleDOList = objAuthService.getAllAttrRules();
        // Each rule name serves as both key and title of its leaf. Two rules with the same name
        // yield two leaves with the same key, and an empty rule list leaves the nested category
        // present but childless.
        for (AttrAccessRuleDO attrAccessRuleDO : attrAccessRuleDOList) {
            ShowUpItem temp = new ShowUpItem();
            temp.setKeyInType(attrAccessRuleDO.getName());
            temp.setTitle(attrAccessRuleDO.getName());
            temp.setType("AttrAccessRule");
            attrAccessRuleItem.getChildren().add(temp);
        }

        showUpItem.getChildren().add(attrAccessRuleItem);

        showUpItem.setKey2countName(new LinkedHashMap<>());
        // This key equals the type string set on every rule leaf above, so the label lines up with
        // those leaves.
        showUpItem.getKey2countName().put("AttrAccessRule", "属性授权规则数目");

        return showUpItem;
    }
}
