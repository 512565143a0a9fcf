/*
 * Releases organization-based access rules, given as a list of maps, into the rule service one
 * rule at a time. Each rule is first sent as an update. An update error that PlatformException
 * reports as an existing-record error counts as released, and other update errors lead to a
 * create. If both attempts fail, both root-cause messages are logged under the release uuid and
 * processing continues with the next rule, so one failure does not halt the batch.
 */
package edu.bratato.platform.service.modelpackage.release.model.auth;

import edu.bratato.platform.domain.itemclass.rules.AccessRule;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.RuleService;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.DupInfoUtil;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrgBasedAuthCC implements AuthCC {

    final RuleService ruleService;
    final PrintUtil printUtil;
    @Autowired
    DupInfoUtil dupInfoUtil;

    @Autowired
    public OrgBasedAuthCC(RuleService ruleService, PrintUtil printUtil) {
        this.ruleService = ruleService;
        this.printUtil = printUtil;
    }

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public String getName() {
        return "orgBasedAuth";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        // The raw data is converted to a list whose elements are mapped one by one into
        // AccessRule; an empty list leaves nothing to do.
        List<LinkedHashMap> temp = (List<LinkedHashMap>) PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        List<AccessRule> accessRuleList = new LinkedList<>();
        for (Map map : temp) {
            AccessRule rule = PackageConfig.getYamlMapper().convertValue(map, AccessRule.class);
            accessRuleList.add(rule);
        }
        // Rules are released last-first: [A, B, C] is processed as C, B, A.
        Collections.reverse(accessRuleList);
        //处理每条简单授权规则
        for (AccessRule accessRule : accessRuleList) {
            // The time is stamped before the update attempt, so a create fallback writes the same
            // time.
            accessRule.setModifyTime(new Date());
            printUtil.println("开始处理基于组织授权的授权规则" + accessRule.getOid(), releaseParam.getUuid());
            //先尝试以更新方式释放
            try {
                ruleService.updateRule(accessRule);
                printUtil.println("\t授权规则" + accessRule.getOid() + "以更新方式释放", releaseParam.getUuid());
                continue;
            } catch (Exception updateException) {
                //若更新时报已存在错误
                //则认为授权规则已释放成功
                if (PlatformException.isExistedError(updateException)) {
                    printUtil.println("\t授权规则" + accessRule.getOid() + "释放成功", releaseParam.getUuid());
                    continue;
                }
                try {
                    // The create call takes a list, so the rule is wrapped alone; one rule is
                    // created per call.
                    ruleService.createRules(Collections.singletonList(accessRule), true);
                    printUtil.println("\t授权规则" + accessRule.getOid() + "以新增方式释放", releaseParam.getUuid());
                    continue;
                } catch (Exception createException) {
                    // Nothing is rethrown: the failure is logged and the loop goes on.
                    printUtil.println("\t授权规则" + accessRule.getOid() + "没能释放"
                            + "\n\t\t-尝试更新方式释放时" + ExceptionUtils.getRootCauseMessage(updateException)
                            + "\n\t\t-尝试新增方式释放时" + ExceptionUtils.getRootCauseMessage(createException), releaseParam.getUuid());
                }
            }
        }
    }
}
