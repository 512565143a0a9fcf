/*
 * Releases relation-class query operations from a model package. It follows the same path as
 * ItemClassOprCC but reads "<uuid>_relationClassOpr.zip" and derives no implementType. Parsed
 * ClassOprs and their operation lists are reversed, and each operation is given the expression
 * file named by its oid. Each operation is tried as update, then create; on a duplicate error it
 * is either overwritten through the transactional deleteOldAndCreateNewOpr or stored as a DupInfo
 * for the release uuid. The unzipped directory is deleted at the end.
 */
package edu.bratato.platform.service.modelpackage.release.model.app;

import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modelpackage.create.models.app.datastruct.ClassOprs;
import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.DupInfoUtil;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.service.modelpackage.util.ZipUtils;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 关联类操作释放类
 *
 */
@Component
public class RelationClassOprCC implements AppCC {

    @Autowired
    QueryOprConfigDao queryOprConfigDao;

    @Autowired
    DupInfoUtil dupInfoUtil;

    @Autowired
    OperationService operationService;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Autowired
    PrintUtil printUtil;

    @Autowired
    @Lazy
    RelationClassOprCC self;

    @Override
    public int getOrder() {
        // Order value 3, one above the item-class operation step's 2.
        return 3;
    }

    @Override
    public String getName() {
        // Matches the "_relationClassOpr" suffix of the zip file and directory.
        return "relationClassOpr";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        // Data is first read as a list of maps, then each map is mapped to ClassOprs.
        List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        List<ClassOprs> classOprsList = new LinkedList<>();
        for (Map map : temp) {
            ClassOprs classOprs = PackageConfig.getYamlMapper().convertValue(map, ClassOprs.class);
            classOprsList.add(classOprs);
        }
        //按依赖顺序倒叙排列
        Collections.reverse(classOprsList);
        // If this zip does not exist, no expressions are loaded and each operation's
        // conditionExpre is set to null.
        File oprZipFile = new File(PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_relationClassOpr.zip");
        String oprDirName = PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_relationClassOpr";
        if (oprZipFile.exists()) {
            ZipUtils.unZip(oprZipFile, oprDirName);
        }

        for (ClassOprs classOprs : classOprsList) {
            List<QueryOprConfig> queryOprConfigList = classOprs.getOprs();
            //按依赖顺序倒叙排列
            Collections.reverse(queryOprConfigList);
            for (QueryOprConfig queryOprConfig : queryOprConfigList) {
                queryOprConfig.setModifyTime(new Date());
                //获取操作对应的条件表达式
                String conditionExpre = null;
                File conditionExpreFile = new File(oprDirName + "/" + queryOprConfig.getOid());
                if (conditionExpreFile.exists()) {
                    // The trailing "\n" added after the last line is removed, so file lines "x"
                    // and "y" give "x\ny". An empty file makes deleteCharAt(-1) throw inside the
                    // silent catch, leaving null.
                    try (BufferedReader bf = new BufferedReader(new FileReader(conditionExpreFile))) {
                        StringBuffer buffer = new StringBuffer();
                        String s = null;
                        while ((s = bf.readLine()) != null) {
                            buffer.append(s);
                            buffer.append("\n");
                        }
                        buffer.deleteCharAt(buffer.length() - 1);
                        conditionExpre = buffer.toString();
                    } catch (Exception e) {
                    }
                }
                // Replaces any expression carried in the YAML, including with null.
                queryOprConfig.setConditionExpre(conditionExpre);
                printUtil.println("开始处理关联类操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), releaseParam.getUuid());
                // The update failure e is held for error output if the create fallback also fails.
                try {
                    //以更新方式释放
                    operationService.updateQueryOperation(environmentBuilder.buildEnvironment(), queryOprConfig);
                    printUtil.println("\t操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName() + "以更新方式释放", releaseParam.getUuid());
                } catch (Exception e) {
                    try {
                        //以新增方式释放
                        operationService.createQueryOperation(environmentBuilder.buildEnvironment(), queryOprConfig, false, true);
                        printUtil.println("\t操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName() + "以新增方式释放", releaseParam.getUuid());
                    } catch (Exception e1) {
                        //判断是否是重复错误，如果是则把其加入dupinfo中。若overrideinfo包含该信息，则覆盖性释放
                        if (dupInfoUtil.isDupError(e1)) {
                            //判断是否在要覆盖性释放的列表中
                            DupInfo dupInfo = new DupInfo(queryOprConfig.getAuthority(), "操作", null, null);
                            //如果在要覆盖性释放的列表中
                            if (releaseParam.getOverrideInfo().contains(dupInfo)) {
                                // This path is reached only for a duplicate error on an operation
                                // listed in the override info; all older same-authority operations
                                // are replaced.
                                try {
                                    //删除旧操作释放新操作
                                    self.deleteOldAndCreateNewOpr(queryOprConfig);
                                    printUtil.printOverride("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), releaseParam.getUuid());
                                } catch (Exception e2) {
                                    printUtil.printThreeErr("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), e, e1, e2, releaseParam.getUuid());
                                }
                            } else {
                                //以更新方式释放和以新增方式释放失败，判断是否在要覆盖性释放的列表中，不在，则将其加入到dupinfo中，等待用户看到信息，可能会对其进行覆盖性释放
                                addOprDupInfo(queryOprConfig, releaseParam.getUuid());
                                printUtil.printTwoErr("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), e, e1, releaseParam.getUuid());
                            }
                        } else {
                            // Other create failures are reported with both exceptions, and no
                            // DupInfo is recorded.
                            printUtil.printTwoErr("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), e, e1, releaseParam.getUuid());
                        }
                    }
                }
            }
        }
        // Cleanup always runs, and any failure is ignored.
        try {
            FileUtils.deleteDirectory(new File(oprDirName));
        } catch (Exception e) {
        }
    }

    /**
     * Removes all operations with the same authority, then creates the new one. Invoked via self,
     * both steps share one transaction, so a failed create can roll back the deletes.
     */
    @Transactional
    public void deleteOldAndCreateNewOpr(QueryOprConfig queryOprConfig) {
        List<QueryOprConfig> oldQueryOprs = queryOprConfigDao.findByAuthority(queryOprConfig.getAuthority());
        if (oldQueryOprs != null) {
            for (QueryOprConfig q : oldQueryOprs) {
                operationService.deleteQueryOperation(environmentBuilder.buildEnvironment(), q.getOid(), true);
            }
        }
        operationService.createQueryOperation(environmentBuilder.buildEnvironment(), queryOprConfig, false, true);
    }

    /**
     * Uses the same authority plus "操作" key that is matched against releaseParam's override info.
     */
    private void addOprDupInfo(QueryOprConfig queryOprConfig, String uuid) {
        DupInfo dupInfo = new DupInfo(queryOprConfig.getAuthority(), "操作", null, null);
        //将其加入到dupinfo中
        dupInfoUtil.put(uuid, dupInfo);
    }
}
