/*
 * Collects the AttrAccessRuleDO records named by picked AttrAccessRule nodes. Each picked node's
 * key is looked up by name in ObjAuthService, and found rules are returned in the order of the
 * flattened node list.
 */
package edu.bratato.platform.service.modelpackage.create.models.auth;

import edu.bratato.platform.domain.modeler.AttrAccessRuleDO;
import edu.bratato.platform.service.modeler.ObjAuthService;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

//属性权限部件
@Component
public class AttrAuthRuleComp implements AuthComponent {

    final ObjAuthService objAuthService;

    @Autowired
    public AttrAuthRuleComp(ObjAuthService objAuthService) {
        this.objAuthService = objAuthService;
    }

    @Override
    public int getOrder() {
        return 4;//设value为4
    }

    @Override
    public String getName() {
        return "attrAuthRule";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        List<ShowUpItem> itemList = ModelFileCreator.getFlattenNodes(pickedNodes,
                showUpItem -> "AttrAccessRule".equals(showUpItem.getType()));
        List<AttrAccessRuleDO> attrAuthRule = new LinkedList<>();
        for (ShowUpItem showUpItem : itemList) {
            // No deduplication is done here, so a name that appears twice in the flattened list
            // yields the rule twice.
            AttrAccessRuleDO attrAccessRuleDO = objAuthService.getAttrRuleByName(showUpItem.getKeyInType());
            // Names with no stored rule are skipped, so an empty or unmatched selection returns an
            // empty list, not null.
            if (attrAccessRuleDO != null) {
                attrAuthRule.add(attrAccessRuleDO);
            }
        }
        return attrAuthRule;
    }
}
