/*
 * Releases custom view records from a package by trying, for each record, an update, then a
 * create, then a delete-and-recreate. The data is converted through the package's YAML mapper into
 * CustomViewDO objects, and each is turned into a MetaViewBO before writing. The
 * delete-and-recreate runs only after a duplicate error on create, and only for a name the
 * release's override info lists. Outcomes are logged through PrintUtil keyed by the release uuid,
 * and duplicates that are not overridden are recorded through DupInfoUtil under that uuid.
 */
package edu.bratato.platform.service.modelpackage.release.model.form;

import edu.bratato.platform.domain.modeler.CustomViewDO;
import edu.bratato.platform.service.modeler.CustomViewService;
import edu.bratato.platform.service.modeler.bo.MetaViewBO;
import edu.bratato.platform.service.modelpackage.release.datastruct.DupInfo;
import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.util.DupInfoUtil;
import edu.bratato.platform.service.modelpackage.release.util.PrintUtil;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class LikedScCC implements FormCC {

    @Autowired
    PrintUtil printUtil;

    @Autowired
    DupInfoUtil dupInfoUtil;

    @Autowired
    CustomViewService customViewService;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Autowired
    @Lazy
    LikedScCC self;

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public String getName() {
        return "favoriteSuperControl";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        // A null conversion result, as from null data, ends the release with nothing written.
        List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        if (temp == null) {
            return;
        }
        List<CustomViewDO> FSCList = new LinkedList<>();
        for (Map map : temp) {
            CustomViewDO customViewDO = PackageConfig.getYamlMapper().convertValue(map, CustomViewDO.class);
            FSCList.add(customViewDO);
        }
        // Records are handled in the reverse of their input order: a list [A, B, C] is written C,
        // B, A.
        Collections.reverse(FSCList);
        for (CustomViewDO fscDO : FSCList) {
            // Each record gets the current time as its modify time, whatever the package held.
            fscDO.setModifyTime(new Date());
            printUtil.println("开始处理收藏的超级控件 " + fscDO.getDisplayName(), releaseParam.getUuid());
            MetaViewBO metaViewBO = customViewService.convertCustomViewFromDOToBO(fscDO, true);
            try {
                customViewService.updateCustomViewBO(metaViewBO);
                printUtil.printUpdate("收藏的超级控件 " + fscDO.getDisplayName(), releaseParam.getUuid());
            } catch (Exception e) {
                try {
                    customViewService.createViewBO(Collections.singletonList(metaViewBO), true);
                    printUtil.printCreate("收藏的超级控件 " + fscDO.getDisplayName(), releaseParam.getUuid());
                } catch (Exception e1) {
                    // Update fails for any reason, then create fails; only a duplicate error here
                    // can lead to override, and any other create error is logged with both errors.
                    if (dupInfoUtil.isDupError(e1)) {
                        // Lookup key with null in its last two slots; whether it matches an entry
                        // of the override info depends on DupInfo's equality.
                        DupInfo dupInfo = new DupInfo(fscDO.getDisplayName(), "收藏的超级控件", null, null);
                        if (releaseParam.getOverrideInfo().contains(dupInfo)) {
                            try {
                                self.deleteOldAndCreateNew(metaViewBO);
                                printUtil.printOverride("收藏的超级控件 " + fscDO.getDisplayName(), releaseParam.getUuid());
                            } catch (Exception e2) {
                                printUtil.printThreeErr("收藏的超级控件 " + fscDO.getDisplayName(), e, e1, e2, releaseParam.getUuid());
                            }
                        } else {
                            // Not approved for override: the duplicate is recorded under the
                            // release uuid and the record is left unwritten.
                            addDupInfo(metaViewBO, releaseParam.getUuid());
                            printUtil.printTwoErr("收藏的超级控件 " + fscDO.getDisplayName(), e, e1, releaseParam.getUuid());
                        }
                    } else {
                        printUtil.printTwoErr("收藏的超级控件 " + fscDO.getDisplayName(), e, e1, releaseParam.getUuid());
                    }
                }
            }
        }
    }

    /**
     * Runs in one transaction, so a runtime exception from the create rolls back the deletes. Only
     * a class name equal to the wildcard "*" deletes existing views with the same display name and
     * class name first; any other class name just repeats the create.
     */
    @Transactional
    public void deleteOldAndCreateNew(MetaViewBO metaViewBO) {
        if(metaViewBO.getClassName().equals("*")){
            List<CustomViewDO> sameNameViews = customViewService.getCustomViewByDisplayName(metaViewBO.getDisplayName(), metaViewBO.getClassName());
            if(sameNameViews!=null&&sameNameViews.size()>0){
                for(CustomViewDO customViewDO:sameNameViews){
                    customViewService.deleteCustomView(customViewDO.getOid());
                }
            }
        }
        customViewService.createViewBO(Collections.singletonList(metaViewBO), true);
    }

    /**
     * Stores a duplicate record under the release uuid, with the display name and label filled
     * into both name-and-label pairs.
     */
    private void addDupInfo(MetaViewBO metaViewBO, String uuid) {
        DupInfo dupInfo = new DupInfo(metaViewBO.getDisplayName(), "收藏的超级控件", metaViewBO.getDisplayName(), "收藏的超级控件");
        dupInfoUtil.put(uuid, dupInfo);
    }
}
