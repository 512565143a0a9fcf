/*
 * Releases the data sources of a model package: each entry is bound to MetaDataSourceDO, stamped
 * with the release time, and has any password re-encoded. Entries are handled in the order they
 * appear. Each one is written by update first, then by create. A create that fails on a duplicate
 * name either overwrites, when the override list names the data source, or is recorded as a
 * duplicate under the release uuid. Unlike the attribute and class handlers, every update failure
 * leads to the create path, with no "already exists" check. Each outcome is printed per data
 * source, and one failure does not stop the rest.
 */
package edu.bratato.platform.service.modelpackage.release.model.data;

import edu.bratato.platform.dao.modeler.IMetaDataSourceDao;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.DupInfoUtil;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.utils.ApacheBase64Util;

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
public class DataSourceCC implements DataCC{
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    PrintUtil printUtil;
    @Autowired
    DupInfoUtil dupInfoUtil;
    /**
     * Used only by deleteOldAndCreateNew, to find every stored data source with the incoming name.
     */
    @Autowired
    IMetaDataSourceDao metaDataSourceDao;
    @Autowired
    @Lazy
    DataSourceCC self;

    @Override
    public int getOrder() {
        // Order 4, under DataCC's ordering rule.
        return 4;
    }

    @Override
    public String getName() {
        return "metaDataSource";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        List<MetaDataSourceDO> metaDataSourceDOList = new LinkedList<>();
        Collections.reverse(metaDataSourceDOList);
        for (Map map : temp) {
            MetaDataSourceDO metaDataSourceDO = PackageConfig.getYamlMapper().convertValue(map, MetaDataSourceDO.class);
            metaDataSourceDOList.add(metaDataSourceDO);
        }
        List<MetaDataSourceDO> dataSourceDOList = metaDataSourceDOList;
        for (MetaDataSourceDO dataSourceDO : dataSourceDOList) {
            dataSourceDO.setLastModifyTime(new Date());
            printUtil.println("开始处理数据源" + dataSourceDO.getDataSourceName(), releaseParam.getUuid());
            // Only a non-null password is rewritten: its Base64 encoding is wrapped between fixed
            // prefix and suffix strings before either write. A null password is written unchanged.
            if (dataSourceDO.getPassword() != null) {
                dataSourceDO.setPassword("123" + ApacheBase64Util.encode(dataSourceDO.getPassword()) + "12345");
            }

            try {
                // Any exception from the update, whatever its cause, is treated as the data source
                // being absent, and creation is tried next.
                metaModelService.updateDataSource(dataSourceDO);
                printUtil.printUpdate("数据源" + dataSourceDO.getDataSourceName(), releaseParam.getUuid());
            } catch (Exception e) {
                // 新增数据源
                try {
                    metaModelService.createDataSource(dataSourceDO, true);
                    printUtil.printCreate("数据源" + dataSourceDO.getDataSourceName(), releaseParam.getUuid());
                } catch (Exception e1) {
                    if (dupInfoUtil.isDupError(e1)) {
                        //重名错误，则检查覆盖清单是否包含
                        DupInfo dupInfo = new DupInfo(dataSourceDO.getDataSourceName(), "数据源", null, null);
                        if (releaseParam.getOverrideInfo().contains(dupInfo)) {
                            // 覆盖
                            try {
                                // Goes through the proxy so that the deletes and the create run in
                                // one transaction.
                                self.deleteOldAndCreateNew(dataSourceDO);
                                printUtil.printOverride("数据源" + dataSourceDO.getDataSourceName(), releaseParam.getUuid());
                            } catch (Exception e2) {
                                // Errors from update, create and overwrite are printed together,
                                // and the data source is skipped.
                                printUtil.printThreeErr("数据源" + dataSourceDO.getDataSourceName(), e, e1, e2, releaseParam.getUuid());
                                continue;
                            }
                        } else {
                            //不覆盖
                            addDupInfo(dataSourceDO, releaseParam.getUuid());
                            printUtil.printTwoErr("数据源" + dataSourceDO.getDataSourceName(), e, e1, releaseParam.getUuid());
                            continue;
                        }
                    } else {
                        //非重名错误
                        printUtil.printTwoErr("数据源" + dataSourceDO.getDataSourceName(), e, e1, releaseParam.getUuid());
                        continue;
                    }
                }

            }
        }
    }

    /**
     * Looks up every stored data source with the incoming name and deletes each one by its oid,
     * then creates the incoming one; with no match, only the create runs. Because this runs in one
     * transaction, a runtime failure of the create rolls back the deletes.
     */
    @Transactional
    public void deleteOldAndCreateNew(MetaDataSourceDO metaDataSourceDO) {
        List<MetaDataSourceDO> dataSources = metaDataSourceDao.getMetaDataSourcesByName(metaDataSourceDO.getDataSourceName());
        for (MetaDataSourceDO dataSourceDO : dataSources) {
            metaModelService.deleteDataSource(dataSourceDO.getOid(), true);
        }
        metaModelService.createDataSource(metaDataSourceDO, true);
    }

    /**
     * Records the clash under the release uuid, giving both sides the incoming data source's name
     * and the same type label.
     */
    private void addDupInfo(MetaDataSourceDO metaDataSourceDO, String uuid) {
        DupInfo dupInfo = new DupInfo(metaDataSourceDO.getDataSourceName(), "数据源", metaDataSourceDO.getDataSourceName(), "数据源");
        dupInfoUtil.put(uuid, dupInfo);
    }
}
