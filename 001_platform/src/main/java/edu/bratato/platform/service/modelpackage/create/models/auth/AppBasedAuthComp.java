/*
 * Selects the AccessRule records for a package from the nodes picked in the package tree.
 * getModels flattens the picked nodes by type into sets of app, module, folder/opr and participant
 * keys. It then scans every rule from RuleService and keeps those whose participant was picked and
 * whose class and authority match a picked app, a picked module, or a picked module together with
 * a picked folder's or opr's authority. Kept rules come back in RuleService order.
 */
package edu.bratato.platform.service.modelpackage.create.models.auth;

import edu.bratato.platform.domain.itemclass.rules.AccessRule;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modeler.RuleService;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

//应用权限部件
@Component
public class AppBasedAuthComp implements AuthComponent {
    @Autowired
    RuleService ruleService;

    @Autowired
    OperationService operationService;

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public String getName() {
        return "appBasedAuth";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());//获取App选中的节点
        Set<String> appNameSet = ModelFileCreator.getFlattenNodes(pickedNodes,
                (showUpItem) -> "App".equals(showUpItem.getType())).stream().map(ShowUpItem::getKeyInType).collect(Collectors.toSet());
        // An app named crm becomes the key APP_crm. The same set also serves as appClassNameSet,
        // so an app rule matches only when both its class name and its authority are APP_ keys of
        // picked apps.
        Set<String> appAuthItemSet = appNameSet.stream().map(appname -> "APP_" + appname).collect(Collectors.toSet());
        Set<String> appClassNameSet = appAuthItemSet;//className和authority作一个区分
        //获取Module选中的节点
        Set<String> moduleNameSet = ModelFileCreator.getFlattenNodes(pickedNodes,
                (showUpItem) -> "Module".equals(showUpItem.getType())).stream().map(ShowUpItem::getKeyInType).collect(Collectors.toSet());
        Set<String> moduleClassNameSet = moduleNameSet;
        // Both aliases point to one set, so a module rule needs its class name and its authority
        // each to be a picked module name; for example, class M1 with authority M1 passes when M1
        // is picked.
        Set<String> moduleAuthItemSet = moduleNameSet;
        //获取Folder或者Opr选中的节点
        Set<String> folderOrOprOidSet = ModelFileCreator.getFlattenNodes(pickedNodes,
                (showUpItem) -> "Folder".equals(showUpItem.getType()) || "Opr".equals(showUpItem.getType())).stream().map(ShowUpItem::getKeyInType).collect(Collectors.toSet());
        // Picked Folder and Opr keys are oids. Each is resolved through OperationService, oids
        // with no QueryOprConfig are dropped, and only the resulting authority strings are kept.
        Set<String> folderOrOprAuthItemSet = folderOrOprOidSet.stream().map(oid -> operationService.getQueryOprById(oid)).filter(opr -> opr != null).map(opr -> opr.getAuthority()).collect(Collectors.toSet());
        //获取User和UserGroup选中的节点
        Set<String> participantNameSet = ModelFileCreator.getFlattenNodes(pickedNodes,
                (showUpItem) -> "User".equals(showUpItem.getType()) || "UserGroup".equals(showUpItem.getType())).stream().map(ShowUpItem::getKeyInType).collect(Collectors.toSet());
        //找到对应的规则：
        List<AccessRule> accessRuleList = ruleService.getAllRules();
        List<AccessRule> appBasedAuth = new LinkedList<>();
        for (AccessRule accessRule : accessRuleList) {
            if (participantNameSet.contains(accessRule.getParticipant())) {//参与者是被选中的,继续判断
                // The else-if chain adds a rule at most once, even if it meets more than one
                // condition.
                if (appClassNameSet.contains(accessRule.getClassName()) && (appAuthItemSet.contains(accessRule.getAuthority()))) {//对应的app操作权限被选中
                    appBasedAuth.add(accessRule);
                } else if (moduleClassNameSet.contains(accessRule.getClassName()) && moduleAuthItemSet.contains(accessRule.getAuthority())) { //对应的Module被选中
                    appBasedAuth.add(accessRule);
                } else if (moduleClassNameSet.contains(accessRule.getClassName())
                        && folderOrOprAuthItemSet.contains(accessRule.getAuthority())) {
                    appBasedAuth.add(accessRule);
                }
            }
        }

        return appBasedAuth;
    }
}
