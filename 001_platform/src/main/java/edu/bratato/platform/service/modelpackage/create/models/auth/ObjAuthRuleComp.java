/*
 * Selects the ObjAccessRuleDO records tied to picked classes, participants and attribute rules.
 * Picked class names and AttrAccessRule names are compared by name. Picked users and user groups
 * are first resolved through OrgService to oids, because object rules identify their role by oid.
 * getModels then keeps each rule from ObjAuthService whose class, role oid and rule name were all
 * picked, in the order ObjAuthService returns them.
 */
package edu.bratato.platform.service.modelpackage.create.models.auth;

import edu.bratato.platform.domain.modeler.ObjAccessRuleDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.ObjAuthService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.org.OrgService;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

//对象权限部件
@Component
public class ObjAuthRuleComp implements AuthComponent {
    final MetaModelService metaModelService;

    @Autowired
    OrgService orgService;

    final ObjAuthService objAuthService;

    @Autowired
    public ObjAuthRuleComp(MetaModelService metaModelService, ObjAuthService objAuthService) {
        this.metaModelService = metaModelService;
        this.objAuthService = objAuthService;
    }

    @Override
    public int getOrder() {
        return 5;
    }

    @Override
    public String getName() {
        return "objAuthRule";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        Set<String> classNameSet = ModelFileCreator.getFlattenNodes(pickedNodes,
                showUpItem -> "ItemOnlyClass".equals(showUpItem.getType()) || "RelationOnlyClass".equals(showUpItem.getType())).stream().map(ShowUpItem::getKeyInType).collect(Collectors.toSet());


        Set<String> userNameSet = ModelFileCreator.getFlattenNodes(pickedNodes,
                showUpItem -> "User".equals(showUpItem.getType())).stream().map(ShowUpItem::getKeyInType).collect(Collectors.toSet());

        Set<String> userGroupNameSet = ModelFileCreator.getFlattenNodes(pickedNodes,
                showUpItem -> "UserGroup".equals(showUpItem.getType())).stream().map(ShowUpItem::getKeyInType).collect(Collectors.toSet());

        // Users and groups share one oid set; LinkedHashSet keeps user oids ahead of group oids,
        // and an oid met twice is stored once.
        Set<String> participantOidSet = new LinkedHashSet<>();
        // Each picked user name is looked up and its oid taken directly; for example, user u1 with
        // oid X lets rules whose role oid is X pass the participant check.
        participantOidSet.addAll(userNameSet.stream().map(username -> orgService.getUserByName(username).getOid()).collect(Collectors.toSet()));
        participantOidSet.addAll(userGroupNameSet.stream().map(userGroupName -> orgService.getGroupByName(userGroupName).getOid()).collect(Collectors.toSet()));

        Set<String> attrAuthRuleSet = ModelFileCreator.getFlattenNodes(pickedNodes,
                showUpItem -> "AttrAccessRule".equals(showUpItem.getType())).stream().map(ShowUpItem::getKeyInType).collect(Collectors.toSet());
        List<ObjAccessRuleDO> objAuthRule = new LinkedList<>();


        MetaClassBO itemMetaClassBO = metaModelService.getClassByName("ItemClass");
        MetaClassBO relationMetaClassBO = metaModelService.getClassByName("Relation");
        Set<String> sysAttributeSet = itemMetaClassBO.getAttributes().stream().map(MetaAttributeBO::getAttributeName).collect(Collectors.toSet());
        sysAttributeSet.addAll(relationMetaClassBO.getAttributes().stream().map(MetaAttributeBO::getAttributeName).collect(Collectors.toSet()));
        List<ObjAccessRuleDO> objAccessRuleDOList = objAuthService.getAllObjRules();
        for (ObjAccessRuleDO objAccessRuleDO : objAccessRuleDOList) {
            // All three conditions must hold. A rule on picked class C with role oid X and rule
            // name R is kept only if R was also picked as an AttrAccessRule node; with nothing
            // picked the result is an empty list.
            if (classNameSet.contains(objAccessRuleDO.getClassName()) && participantOidSet.contains(objAccessRuleDO.getRoleOid())
                    && attrAuthRuleSet.contains(objAccessRuleDO.getRuleName())) {
                objAuthRule.add(objAccessRuleDO);
            }

        }
        return objAuthRule;
    }
}
