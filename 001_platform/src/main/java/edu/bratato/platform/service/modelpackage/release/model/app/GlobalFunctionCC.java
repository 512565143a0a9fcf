/*
 * Releases global-function operations from a package. The raw data is converted into
 * QueryOprConfig objects and processed in reverse order. Each object gets its condition expression
 * from an optional per-release zip keyed by oid. It is then saved with the same update, create,
 * then override-or-record sequence that ApplicationCC uses for operations. A failed operation is
 * only logged and the loop continues, and the unpacked directory is removed at the end.
 */
package edu.bratato.platform.service.modelpackage.release.model.app;

import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.service.modeler.OperationService;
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

@Component
public class GlobalFunctionCC implements AppCC {
    @Autowired
    PrintUtil printUtil;
    @Autowired
    DupInfoUtil dupInfoUtil;
    @Autowired
    QueryOprConfigDao queryOprConfigDao;
    @Autowired
    OperationService operationService;
    @Autowired
    EnvironmentBuilder environmentBuilder;
    @Autowired
    @Lazy
    private GlobalFunctionCC self;

    @Override
    public int getOrder() {
        return 4;
    }

    @Override
    public String getName() {
        return "globalFunction";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        List<LinkedHashMap> temp = ((List) PackageConfig.getYamlMapper().convertValue(data, LinkedList.class));
        List<QueryOprConfig> queryOprConfigList = new LinkedList<>();
        for (Map map : temp) {
            QueryOprConfig queryOprConfig = PackageConfig.getYamlMapper().convertValue(map, QueryOprConfig.class);
            queryOprConfigList.add(queryOprConfig);
        }
        Collections.reverse(queryOprConfigList);

        //获取conditionExpre
        File oprZipFile = new File(PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_globalFunction.zip");
        // The archive <dir>/<uuid>_globalFunction.zip unpacks here, with one file per operation
        // oid holding its condition expression.
        String oprDirName = PackageConfig.getDir() + "/" + releaseParam.getUuid() + "_globalFunction";
        if (oprZipFile.exists()) ZipUtils.unZip(oprZipFile, oprDirName);

        for (QueryOprConfig queryOprConfig : queryOprConfigList) {
            queryOprConfig.setModifyTime(new Date());

            String conditionExpre = null;
            File conditionExpreFile = new File(oprDirName + "/" + queryOprConfig.getOid());
            if (conditionExpreFile.exists()) {
                try (BufferedReader bf = new BufferedReader(new FileReader(conditionExpreFile))) {
                    StringBuffer buffer = new StringBuffer();
                    String s = null;
                    while ((s = bf.readLine()) != null) {
                        // Lines are kept untrimmed, unlike extConfig in ApplicationCC, so
                        // indentation inside expressions survives.
                        buffer.append(s);
                        buffer.append("\n");
                    }
                    // Removes the last newline. An empty file makes this throw; the exception is
                    // swallowed and conditionExpre stays null.
                    buffer.deleteCharAt(buffer.length() - 1);
                    conditionExpre = buffer.toString();
                } catch (Exception e) {

                }
            }
            // Set even when null, replacing any conditionExpre that came with the packaged data.
            queryOprConfig.setConditionExpre(conditionExpre);



            printUtil.println("开始处理全局函数操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), releaseParam.getUuid());
            // Any update exception falls back to a create. A duplicate create is overridden only
            // when overrideInfo contains this authority; otherwise it is recorded.
            try {
                this.operationService.updateQueryOperation(environmentBuilder.buildEnvironment(), queryOprConfig);
                printUtil.println("\t操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName() + "以更新方式释放", releaseParam.getUuid());
            } catch (Exception e) {
                try {
                    this.operationService.createQueryOperation(environmentBuilder.buildEnvironment(), queryOprConfig, false, true);
                    printUtil.println("\t操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName() + "以新增方式释放", releaseParam.getUuid());

                } catch (Exception e1) {
                    if (dupInfoUtil.isDupError(e1)) {
                        DupInfo dupInfo = new DupInfo(queryOprConfig.getAuthority(), "操作", null, null);
                        if (releaseParam.getOverrideInfo().contains(dupInfo)) {
                            try {
                                self.deleteOldAndCreateNewOpr(queryOprConfig);
                                printUtil.printOverride("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), releaseParam.getUuid());
                            } catch (Exception e2) {
                                printUtil.printThreeErr("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), e, e1, e2, releaseParam.getUuid());
                            }
                        } else {
                            addOprDupInfo(queryOprConfig, releaseParam.getUuid());
                            printUtil.printTwoErr("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), e, e1, releaseParam.getUuid());
                        }
                    } else {
                        printUtil.printTwoErr("操作" + queryOprConfig.getAuthority() + ":" + queryOprConfig.getDisplayName(), e, e1, releaseParam.getUuid());

                    }
                }
            }
        }

        // Removes the unpacked directory and ignores any failure.
        try{
            FileUtils.deleteDirectory(new File(oprDirName));
        }
        catch (Exception e){

        }
    }

    /**
     * Deletes all operations with the same authority, passing an extra true flag that the
     * ApplicationCC variant omits, then creates the packaged one. When called through self, all of
     * it runs in one transaction.
     */
    @Transactional
    public void deleteOldAndCreateNewOpr(QueryOprConfig queryOprConfig) {
        List<QueryOprConfig> oldQueryOprs = this.queryOprConfigDao.findByAuthority(queryOprConfig.getAuthority());
        if (oldQueryOprs != null) {
            for (QueryOprConfig q : oldQueryOprs) {
                this.operationService.deleteQueryOperation(environmentBuilder.buildEnvironment(), q.getOid(), true);
            }
        }

        this.operationService.createQueryOperation(environmentBuilder.buildEnvironment(), queryOprConfig, false, true);
    }

    /**
     * Stores the conflict by authority under the release uuid.
     */
    private void addOprDupInfo(QueryOprConfig queryOprConfig, String uuid) {
        DupInfo dupInfo = new DupInfo(queryOprConfig.getAuthority(), "操作", null, null);
        dupInfoUtil.put(uuid, dupInfo);
    }
}
