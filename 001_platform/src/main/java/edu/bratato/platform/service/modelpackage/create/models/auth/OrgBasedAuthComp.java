/*
 * Selects AccessRule records that grant structure-editing rights on picked apps and modules to
 * picked users and user groups. getModels turns picked app names into APP_-prefixed class keys and
 * collects picked module and participant names. It then scans every rule from RuleService, keeping
 * those whose participant is picked and whose authority is a module-editing right on a picked app
 * or an operation-editing right on a picked module.
 */
package edu.bratato.platform.service.modelpackage.create.models.auth;

import edu.bratato.platform.domain.itemclass.rules.AccessRule;
import edu.bratato.platform.service.modeler.RuleService;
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

//实体是AccessRule
@Component
public class OrgBasedAuthComp implements AuthComponent {
    @Autowired
    RuleService ruleService;

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public String getName() {
        return "orgBasedAuth";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        Set<String> appNameSet = ModelFileCreator.getFlattenNodes(pickedNodes,
                showUpItem -> "App".equals(showUpItem.getType())).stream().map(ShowUpItem::getKeyInType).collect(Collectors.toSet());
        // App crm maps to class key APP_crm. Unlike AppBasedAuthComp, the authority is matched not
        // against this set but against appLevelAuth.
        Set<String> appAuthItemSet = appNameSet.stream().map(appname -> "APP_" + appname).collect(Collectors.toSet());
        Set<String> appClassNameSet = appAuthItemSet;
        Set<String> moduleNameSet = ModelFileCreator.getFlattenNodes(pickedNodes,
                showUpItem -> "Module".equals(showUpItem.getType())).stream().map(ShowUpItem::getKeyInType).collect(Collectors.toSet());
        //modules
        Set<String> moduleClassNameSet = moduleNameSet; //作一个区分
        Set<String> moduleAuthItemSet = moduleNameSet;
        //UserGroup和User
        Set<String> participantNameSet = ModelFileCreator.getFlattenNodes(pickedNodes,
                showUpItem -> "User".equals(showUpItem.getType()) || "UserGroup".equals(showUpItem.getType())).stream().map(ShowUpItem::getKeyInType).collect(Collectors.toSet());
        // These are fixed authority lists. A rule on an app class counts only with a module-level
        // right, and a rule on a module class only with an operation-level right; for example,
        // SaveOperations on APP_crm is not kept.
        List<String> appLevelAuth = Arrays.asList("SaveModules", "DeleteModules", "EditModules");
        List<String> moduleLevelAuth = Arrays.asList("SaveOperations", "DeleteOperations", "EditOperations");
        //获取所有规则进行匹配
        List<AccessRule> accessRuleList = ruleService.getAllRules();
        List<AccessRule> orgBasedAuth = new LinkedList<>();
        for (AccessRule accessRule : accessRuleList) {
            if (participantNameSet.contains(accessRule.getParticipant())) { //参与者是被选中的,继续判断
                // The else-if keeps a rule from being added twice.
                if (appClassNameSet.contains(accessRule.getClassName()) && (appLevelAuth.contains(accessRule.getAuthority()))) { //对应的app操作权限被选中
                    orgBasedAuth.add(accessRule);
                } else if (moduleClassNameSet.contains(accessRule.getClassName()) && (moduleLevelAuth.contains(accessRule.getAuthority()))) { //对应的Module被选中
                    orgBasedAuth.add(accessRule);
                }
            }

        }
        return orgBasedAuth;
    }
}
