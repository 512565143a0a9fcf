/*
 * Releases attribute access rules, keyed by name, through the object-auth service. Each rule
 * parsed from the package data is tried as an update and then as a create. When both fail with a
 * duplicate create error, the release's override info decides the outcome. A listed rule replaces
 * the stored rule of the same name inside one transaction. An unlisted rule is recorded as a
 * DupInfo under the release uuid. Every outcome is logged through PrintUtil, and the loop
 * continues with the next rule.
 */
package edu.bratato.platform.service.modelpackage.release.model.auth;

import edu.bratato.platform.domain.modeler.AttrAccessRuleDO;
import edu.bratato.platform.service.modeler.ObjAuthService;
import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AttrAuthRuleCC implements AuthCC {
    final ObjAuthService objAuthService;
    final PrintUtil printUtil;
    @Autowired
    DupInfoUtil dupInfoUtil;
    @Autowired
    @Lazy
    AttrAuthRuleCC self;

    public AttrAuthRuleCC(ObjAuthService objAuthService, PrintUtil printUtil) {
        this.objAuthService = objAuthService;
        this.printUtil = printUtil;
    }

    @Override
    public int getOrder() {
        return 4;
    }

    @Override
    public String getName() {
        return "attrAuthRule";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        List<LinkedHashMap> temp = (List<LinkedHashMap>) PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        List<AttrAccessRuleDO> attrAccessRuleDOList = new LinkedList<>();
        for (Map map : temp) {
            AttrAccessRuleDO attrAccessRuleDO = PackageConfig.getYamlMapper().convertValue(map, AttrAccessRuleDO.class);
            attrAccessRuleDOList.add(attrAccessRuleDO);
        }
        // Rules are handled last-first, so [A, B, C] runs as C, B, A.
        Collections.reverse(attrAccessRuleDOList);
        //处理每条简单授权规则
        for (AttrAccessRuleDO attrAccessRuleDO : attrAccessRuleDOList) {
            // The time is set before either attempt, so the update and create paths write the same
            // timestamp.
            attrAccessRuleDO.setLastModifyTime(new Date());
            printUtil.println("开始处理属性授权规则的授权规则" + attrAccessRuleDO.getName(), releaseParam.getUuid());
            //先尝试以更新方式释放
            try {
                objAuthService.updateAttrRule(attrAccessRuleDO);
                printUtil.printUpdate("授权规则" + attrAccessRuleDO.getName(),releaseParam.getUuid());
                continue;
            } catch (Exception updateException) {
                try {
                    objAuthService.createAttrRule(attrAccessRuleDO, true);
                    printUtil.printCreate("授权规则" + attrAccessRuleDO.getName(), releaseParam.getUuid());
                    continue;
                } catch (Exception createException) {
                    // Only a duplicate create error can lead to an override or a recorded
                    // duplicate; any other error just logs both failures.
                    if (dupInfoUtil.isDupError(createException)) {
                        // The override check uses the rule name and the type label, with the other
                        // two fields null. This is the same shape addOprDupInfo stores, so
                        // contains depends on DupInfo equality over these fields.
                        DupInfo dupInfo = new DupInfo(attrAccessRuleDO.getName(), "授权规则", null, null);
                        if (releaseParam.getOverrideInfo().contains(dupInfo)) {
                            try {
                                self.deleteOldAndCreateNewOpr(attrAccessRuleDO);
                                printUtil.printOverride("授权规则" + attrAccessRuleDO.getName(), releaseParam.getUuid());
                                continue;
                            } catch (Exception deleteException) {
                                // All three errors are logged, and the rule is neither recorded as
                                // a duplicate nor retried.
                                printUtil.printThreeErr("授权规则" + attrAccessRuleDO.getName(), updateException, createException, deleteException, releaseParam.getUuid());
                                continue;
                            }
                        }
                        addOprDupInfo(attrAccessRuleDO, releaseParam.getUuid());
                        printUtil.printTwoErr("授权规则" + attrAccessRuleDO.getName(), updateException, createException, releaseParam.getUuid());
                        continue;
                    } else {
                        printUtil.printTwoErr("授权规则" + attrAccessRuleDO.getName(), updateException, createException, releaseParam.getUuid());
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Delete and re-create run in one transaction, so a failing create can roll back the delete
     * instead of leaving the name without a rule. It has to be reached through self for this to
     * hold.
     */
    @Transactional
    public void deleteOldAndCreateNewOpr(AttrAccessRuleDO attrAccessRuleDO) {
        //删除旧记录
        AttrAccessRuleDO oldAttrRule= objAuthService.getAttrRuleByName(attrAccessRuleDO.getName());
        // The old rule is found by name, the same key the duplicate check uses.
        objAuthService.deleteAttrRuleById(oldAttrRule.getId(),true);
        //添加新记录
        objAuthService.createAttrRule(attrAccessRuleDO,true);
       }

    /**
     * Records the duplicate for this release uuid, in the same DupInfo shape the override check
     * looks for.
     */
    private void addOprDupInfo(AttrAccessRuleDO attrAccessRuleDO, String uuid) {
        DupInfo dupInfo = new DupInfo(attrAccessRuleDO.getName(), "授权规则", null, null);
        dupInfoUtil.put(uuid, dupInfo);
    }
}
