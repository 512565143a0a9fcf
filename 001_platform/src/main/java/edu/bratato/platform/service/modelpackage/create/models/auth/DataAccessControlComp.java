/*
 * Selects the AccessRule records for object-level data access from the picked package nodes.
 * getModels gathers picked class names and participant names and builds the set of attribute names
 * defined on the ItemClass and Relation metaclasses. It then keeps each rule whose participant is
 * picked and whose authority is one of four object operations, provided its class is picked or its
 * attribute is one of those system attributes.
 */
package edu.bratato.platform.service.modelpackage.create.models.auth;

import edu.bratato.platform.domain.itemclass.rules.AccessRule;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.RuleService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

//数据访问组件
@Component
public class DataAccessControlComp implements AuthComponent {

    final RuleService ruleService;

    final MetaModelService metaModelService;

    @Autowired
    public DataAccessControlComp(RuleService ruleService, MetaModelService metaModelService) {
        this.ruleService = ruleService;
        this.metaModelService = metaModelService;
    }

    @Override
    public int getOrder() {
        return 3;//设value值为3
    }

    @Override
    public String getName() {
        return "dataAccessControl";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        //选中的节点
        Set<String> classNameSet = ModelFileCreator.getFlattenNodes(pickedNodes,
                showUpItem -> "ItemOnlyClass".equals(showUpItem.getType()) || "RelationOnlyClass".equals(showUpItem.getType())).stream().map(ShowUpItem::getKeyInType).collect(Collectors.toSet());

        Set<String> participantNameSet = ModelFileCreator.getFlattenNodes(pickedNodes,
                showUpItem -> "User".equals(showUpItem.getType()) || "UserGroup".equals(showUpItem.getType())).stream().map(ShowUpItem::getKeyInType).collect(Collectors.toSet());
        //系统属性
        MetaClassBO itemMetaClassBO = metaModelService.getClassByName("ItemClass");
        MetaClassBO relationMetaClassBO = metaModelService.getClassByName("Relation");
        Set<String> sysAttributeSet = itemMetaClassBO.getAttributes().stream().map(MetaAttributeBO::getAttributeName).collect(Collectors.toSet());
        // Merges the two attribute-name sets, so a name defined on either metaclass counts as a
        // system attribute; a name on both appears once.
        sysAttributeSet.addAll(relationMetaClassBO.getAttributes().stream().map(MetaAttributeBO::getAttributeName).collect(Collectors.toSet()));

        // Only rules with one of these exact authority strings are considered, since List.contains
        // compares with equals.
        List<String> objAndAttrLevelAuth = Arrays.asList("CreateObjects", "DeleteObj", "EditObjects", "CommonOpAuth");
        //获取所有规则进行匹配
        List<AccessRule> accessRuleList = ruleService.getAllRules();
        List<AccessRule> dataAccessControl = new LinkedList<>();

        for (AccessRule accessRule : accessRuleList) {
            if (participantNameSet.contains(accessRule.getParticipant()) && objAndAttrLevelAuth.contains(accessRule.getAuthority())) {//参与者和权限匹配
                if (classNameSet.contains(accessRule.getClassName())) {
                    dataAccessControl.add(accessRule);
                } else if (sysAttributeSet.contains(accessRule.getAttrName())) {
                    dataAccessControl.add(accessRule);
                }
            }
        }
        return dataAccessControl;
    }
}
