/*
 * Releases object access rules from package data through the object-auth service, last rule first,
 * trying an update and then a create for each. Unlike the access-rule handlers, it sets no
 * modification time and has no existing-record shortcut: any update error goes straight to a
 * create. Rules are identified by id in the log. A rule that fails both ways is logged with both
 * root-cause messages while the loop moves on.
 */
package edu.bratato.platform.service.modelpackage.release.model.auth;

import edu.bratato.platform.domain.modeler.ObjAccessRuleDO;
import edu.bratato.platform.service.modeler.ObjAuthService;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Component;

@Component
public class ObjAuthRuleCC implements AuthCC {

    final ObjAuthService objAuthService;
    final PrintUtil printUtil;

    public ObjAuthRuleCC(ObjAuthService objAuthService, PrintUtil printUtil) {
        this.objAuthService = objAuthService;
        this.printUtil = printUtil;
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
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        // Each element of the converted list is mapped into an ObjAccessRuleDO; an empty list
        // releases nothing.
        List<LinkedHashMap> temp = (List<LinkedHashMap>) PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        List<ObjAccessRuleDO> objAccessRuleDOList = new LinkedList<>();
        for (Map map : temp) {
            ObjAccessRuleDO objAccessRuleDO = PackageConfig.getYamlMapper().convertValue(map, ObjAccessRuleDO.class);
            objAccessRuleDOList.add(objAccessRuleDO);
        }
        // The order is reversed, so [A, B, C] is processed as C, B, A.
        Collections.reverse(objAccessRuleDOList);
        //处理每条简单授权规则
        for (ObjAccessRuleDO objAccessRuleDO : objAccessRuleDOList) {
            printUtil.println("开始处理对象授权规则的授权规则" + objAccessRuleDO.getId(), releaseParam.getUuid());
            //先尝试以更新方式释放
            try {
                objAuthService.updateObjRule(objAccessRuleDO);
                printUtil.println("\t授权规则" + objAccessRuleDO.getId() + "以更新方式释放", releaseParam.getUuid());
                continue;
            } catch (Exception updateException) {
                try {
                    // This is reached for every update failure, whatever its cause.
                    objAuthService.createObjRule(objAccessRuleDO, true);
                    printUtil.println("\t授权规则" + objAccessRuleDO.getId() + "以新增方式释放", releaseParam.getUuid());
                    continue;
                } catch (Exception createException) {
                    // The failure is only logged; nothing is rethrown, so the remaining rules
                    // still run.
                    printUtil.println("\t授权规则" + objAccessRuleDO.getId() + "没能释放"
                            + "\n\t\t-尝试更新方式释放时" + ExceptionUtils.getRootCauseMessage(updateException)
                            + "\n\t\t-尝试新增方式释放时" + ExceptionUtils.getRootCauseMessage(createException), releaseParam.getUuid());
                }
            }
        }
    }
}
