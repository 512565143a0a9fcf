/*
 * Releases the external entity classes of a model package: entries are bound to MetaClassBO and
 * handled last entry first. For each write, an entry is converted to MetaClassDO through
 * ModelerConvertor. Each class is updated first; an "already exists" error counts as released,
 * while any other failure leads to a create through the variant without a name check. A
 * duplicate-name failure on that create either triggers an overwrite, when the override list names
 * the class, or is recorded as a duplicate under the release uuid. Each outcome is printed against
 * that uuid, and one failing class does not stop the rest.
 */
package edu.bratato.platform.service.modelpackage.release.model.data;

import edu.bratato.platform.dao.modeler.IMetaClassDao;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.DupInfoUtil;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.utils.ModelerConvertor;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class ExItemClassCC implements DataCC {

    @Autowired
    MetaModelService metaModelService;
    @Autowired
    IMetaClassDao metaClassDao;
    @Autowired
    PrintUtil printUtil;
    @Autowired
    DupInfoUtil dupInfoUtil;
    /**
     * Self proxy, so that calls to deleteOldAndCreateNew pass through Spring and its
     * javax.transaction.Transactional is applied; a direct this-call would not be intercepted.
     */
    @Autowired
    @Lazy
    ExItemClassCC self;

    @Override
    public int getOrder() {
        // Order 5, between data sources (4) and class scripts (6) under DataCC's ordering rule.
        return 5;
    }

    @Override
    public String getName() {
        return "ExternalClass";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        List<MetaClassBO> metaClassBOList = new LinkedList<>();
        for (Map map : temp) {
            MetaClassBO metaClassBO = PackageConfig.getYamlMapper().convertValue(map, MetaClassBO.class);
            metaClassBOList.add(metaClassBO);
        }
        // Reversed so that the last class in the package is processed first.
        Collections.reverse(metaClassBOList);
        for (MetaClassBO metaClassBO : metaClassBOList) {
            printUtil.println("开始处理外部实体类" + metaClassBO.getClassName(), releaseParam.getUuid());
            try {
                // The BO is converted to a fresh DO for each call: this update, the create below
                // and the overwrite each convert it again.
                metaModelService.updateClassAndTransform(ModelerConvertor.metaClassBOToDO(metaClassBO));
                printUtil.printUpdate("外部实体类" + metaClassBO.getClassName(), releaseParam.getUuid());
            } catch (Exception e) {
                // An "already exists" error means the class is kept as it is and reported as
                // released; any other update failure falls through to the create.
                if (!PlatformException.isExistedError(e)) {
                    // 新增元模型
                    try {
                        // Creates a single class through the same name-check-free call that the
                        // overwrite path uses after its delete.
                        metaModelService.addClassesAndTransformWithoutNameCheck(Collections.singletonList(ModelerConvertor.metaClassBOToDO(metaClassBO)), true);
                        printUtil.printCreate("外部实体类" + metaClassBO.getClassName(), releaseParam.getUuid());
                    } catch (Exception e1) {
                        if (dupInfoUtil.isDupError(e1)) {
                            //重名错误，则检查覆盖清单是否包含
                            DupInfo dupInfo = new DupInfo(metaClassBO.getClassName(), "外部实体类", null, null);
                            if (releaseParam.getOverrideInfo().contains(dupInfo)) {
                                // 覆盖
                                try {
                                    self.deleteOldAndCreateNew(metaClassBO);
                                    printUtil.printOverride("外部实体类" + metaClassBO.getClassName(), releaseParam.getUuid());
                                } catch (Exception e2) {
                                    // Prints the update, create and overwrite exceptions together,
                                    // then moves on to the next class.
                                    printUtil.printThreeErr("外部实体类" + metaClassBO.getClassName(), e, e1, e2, releaseParam.getUuid());
                                    continue;
                                }
                            } else {
                                //不覆盖
                                addDupInfo(metaClassBO, releaseParam.getUuid());
                                printUtil.printTwoErr("外部实体类" + metaClassBO.getClassName(), e, e1, releaseParam.getUuid());
                                continue;
                            }
                        } else {
                            //非重名错误
                            printUtil.printTwoErr("外部实体类" + metaClassBO.getClassName(), e, e1, releaseParam.getUuid());
                            continue;
                        }
                    }
                } else {
                    // 已存在元模型，则跳过
                    printUtil.printRelease("外部实体类" + metaClassBO.getClassName(), releaseParam.getUuid());
                }
            }
        }
    }

    /**
     * Fetches the stored class matching the incoming name. If one exists, it is deleted together
     * with its transform, using the stored class's own name rather than the incoming one. The
     * incoming class is then added. With no match, only the add runs, and in either case both
     * steps share the transaction.
     */
    @Transactional
    public void deleteOldAndCreateNew(MetaClassBO metaClassBO) {
        MetaClassDO oldClass = metaClassDao.getMetaClassEnIgnoreCase(metaClassBO.getClassName());
        if (oldClass != null) {
            metaModelService.deleteClassAndTransform(oldClass.getClassName(), true);
        }
        metaModelService.addClassesAndTransformWithoutNameCheck(Collections.singletonList(ModelerConvertor.metaClassBOToDO(metaClassBO)), true);
    }

    private void addDupInfo(MetaClassBO metaClassBO, String uuid) {
        // Unlike the lookup key above, the recorded duplicate labels its second side "类" instead
        // of "外部实体类", while both sides use the incoming class name.
        DupInfo dupInfo = new DupInfo(metaClassBO.getClassName(), "外部实体类", metaClassBO.getClassName(), "类");
        dupInfoUtil.put(uuid, dupInfo);
    }
}
