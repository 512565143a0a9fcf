/*
 * Releases the attribute section of a model package: the raw data goes through the shared YAML
 * mapper into MetaAttributeDO objects, which are written one at a time, last entry first. Each
 * attribute is first updated. If that fails with anything other than an "already exists" error, it
 * is created instead. If the create fails on a duplicate name, the attribute is either
 * overwritten, when the release's override list names it, or recorded as a duplicate under the
 * release uuid. Every outcome is printed against that uuid, and a failure on one attribute does
 * not stop the rest.
 */
package edu.bratato.platform.service.modelpackage.release.model.data;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.MetaModelService;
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
public class AttrCC implements DataCC {
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    PrintUtil printUtil;
    @Autowired
    DupInfoUtil dupInfoUtil;
    @Autowired
    @Lazy
    AttrCC self;


    /**
     * Order 1 is the lowest among the handlers here (4, 5 and 6 elsewhere), following the ordering
     * rule stated in DataCC.
     */
    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public String getName() {
        return "metaAttribute";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        // Read first as a list of generic maps so that each entry can be bound to MetaAttributeDO
        // on its own in the loop below.
        List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        List<MetaAttributeDO> metaAttributeDOList = new LinkedList<>();
        for (Map map : temp) {
            MetaAttributeDO metaAttributeDO = PackageConfig.getYamlMapper().convertValue(map, MetaAttributeDO.class);
            metaAttributeDOList.add(metaAttributeDO);
        }
        // Entries are written in reverse package order; for entries [a, b, c] the loop handles c,
        // then b, then a.
        Collections.reverse(metaAttributeDOList);
        for (MetaAttributeDO metaAttributeDO : metaAttributeDOList) {
            // Stamped with the release time before any write, so the update, create and overwrite
            // paths all store it.
            metaAttributeDO.setModifyTime(new Date());
            printUtil.println("开始处理属性" + metaAttributeDO.getAttributeName(), releaseParam.getUuid());
            try {
                metaModelService.updateAttributeAndTransform(metaAttributeDO);
                printUtil.printUpdate("属性" + metaAttributeDO.getAttributeName(), releaseParam.getUuid());
            } catch (Exception e) {
                // An "already exists" error is taken to mean the attribute is in place, so it is
                // only reported as released; every other failure falls through to creating it.
                if (!PlatformException.isExistedError(e)) {
                    //新增元模型
                    try {
                        metaModelService.addAttributes(Collections.singletonList(metaAttributeDO), true);
                        printUtil.printCreate("属性" + metaAttributeDO.getAttributeName(), releaseParam.getUuid());
                    } catch (Exception e1) {
                        if (dupInfoUtil.isDupError(e1)) {
                            // The lookup key carries only the name and the type label, with the
                            // two trailing fields null.
                            DupInfo dupInfo = new DupInfo(metaAttributeDO.getAttributeName(), "属性", null, null);
                            // Overwriting happens only for attributes on the release's override
                            // list; otherwise the clash is recorded through addDupInfo and the
                            // attribute is skipped.
                            if (releaseParam.getOverrideInfo().contains(dupInfo)) {
                                //覆盖操作
                                try {
                                    // Called through self so that the delete and the re-add share
                                    // one transaction.
                                    self.deleteOldAndCreateNew(metaAttributeDO);
                                    printUtil.printOverride("属性" + metaAttributeDO.getAttributeName(), releaseParam.getUuid());
                                } catch (Exception e2) {
                                    // All three exceptions, from update, create and overwrite, are
                                    // printed together so the whole chain is visible.
                                    printUtil.printThreeErr("属性" + metaAttributeDO.getAttributeName(), e, e1, e2, releaseParam.getUuid());
                                    continue;
                                }
                            } else {
                                //不覆盖
                                addDupInfo(metaAttributeDO, releaseParam.getUuid());
                                printUtil.printTwoErr("属性" + metaAttributeDO.getAttributeName(), e, e1, releaseParam.getUuid());
                                continue;
                            }
                        } else {
                            printUtil.printTwoErr("属性" + metaAttributeDO.getAttributeName(), e, e1, releaseParam.getUuid());
                            continue;
                        }
                    }
                } else {
                    //已存在属性
                    printUtil.printRelease("属性" + metaAttributeDO.getAttributeName(), releaseParam.getUuid());
                }
            }
        }
    }

    /**
     * Deletes the stored attribute by name and then adds the incoming one. When called through the
     * proxy, a runtime failure of the add rolls back the delete under Spring's default rule,
     * leaving the old attribute in place.
     */
    @Transactional
    public void deleteOldAndCreateNew(MetaAttributeDO metaAttributeDO) {
        metaModelService.deleteAttribute(metaAttributeDO.getAttributeName(), true);
        metaModelService.addAttributes(Collections.singletonList(metaAttributeDO), true);
    }

    /**
     * Records the clash for this release uuid, giving both sides the incoming attribute's name and
     * the same type label.
     */
    private void addDupInfo(MetaAttributeDO metaAttributeDO, String uuid) {
        DupInfo dupInfo = new DupInfo(metaAttributeDO.getAttributeName(), "属性", metaAttributeDO.getAttributeName(), "属性");
        dupInfoUtil.put(uuid, dupInfo);
    }

}
