/*
 * Releases component groups and their components from a package into the platform. The package
 * data is mapped into group trees, which are taken last to first. Each group is written before its
 * components so that they can take its oid as owner. Each item is first updated, then created if
 * the update throws. On a duplicate error the item is either replaced through the transactional
 * delete-and-create methods, when the release lists it for override, or recorded as a clash under
 * the release uuid. Every outcome is logged through the print helper under that uuid.
 */
package edu.bratato.platform.service.modelpackage.release.model.form;

import edu.bratato.platform.domain.modeler.ComponentGroupDO;
import edu.bratato.platform.domain.modeler.CustomViewDO;
import edu.bratato.platform.exception.PlatformException;
import edu.bratato.platform.service.modeler.ComponentService;
import edu.bratato.platform.service.modeler.CustomViewService;
import edu.bratato.platform.service.modeler.bo.ComponentBO;
import edu.bratato.platform.service.modelpackage.create.models.form.datastruct.CompGroupTree;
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
public class ComponentCC implements FormCC {
    @Autowired
    ComponentService componentService;
    @Autowired
    CustomViewService customViewService;
    @Autowired
    PrintUtil printUtil;
    @Autowired
    DupInfoUtil dupInfoUtil;
    @Autowired
    @Lazy
    ComponentCC self;

    @Override
    public int getOrder() {
        // Rank of this step among the release steps; the image library step returns 3 and the
        // custom view step 4.
        return 5;
    }

    @Override
    public String getName() {
        return "ComponentView";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        // The data arrives as a generic YAML-mapped value, so it is first read as a list of maps
        // and each map is then mapped to a group tree.
        List<LinkedHashMap> temp = PackageConfig.getYamlMapper().convertValue(data, LinkedList.class);
        List<CompGroupTree> compGroupTreeList = new LinkedList<>();
        for(Map map : temp){
            CompGroupTree compGroupTree = PackageConfig.getYamlMapper().convertValue(map, CompGroupTree.class);
            compGroupTreeList.add(compGroupTree);
        }
        // Nothing is released when the package holds no group trees.
        if(compGroupTreeList.isEmpty())
            return;

        // Trees are handled from last to first, the reverse of their order in the package data.
        Collections.reverse(compGroupTreeList);

        List<ComponentBO> componentBOList;
        for(CompGroupTree compGroupTree : compGroupTreeList){
            ComponentGroupDO componentGroupDO = compGroupTree.getComponentGroupDO();
            // A tree without a group still releases its components, which then keep the owner they
            // carry in the package.
            if(componentGroupDO  != null){
                // The modification time is set to the release time before any write, so update,
                // create and override all store it.
                componentGroupDO.setLastModifyTime(new Date());
                printUtil.println("开始处理组件小组" + componentGroupDO.getName(), releaseParam.getUuid());
                try {
                    componentService.updateCompGroup(componentGroupDO);
                    printUtil.printUpdate("组件小组" + componentGroupDO.getName(), releaseParam.getUuid());
                } catch (Exception e){
                    // An "already exists" error from the update counts as released: nothing is
                    // created and the group's components are still processed.
                    if(PlatformException.isExistedError(e)){
                        printUtil.printRelease("组件小组" + componentGroupDO.getName(), releaseParam.getUuid());
                    }else {
                        try {
                            // Any other update failure falls back to creating the group.
                            componentService.createCompGroup(componentGroupDO, true);
                            printUtil.printCreate("组件小组" + componentGroupDO.getName(), releaseParam.getUuid());
                        } catch (Exception e1){
                            if(! dupInfoUtil.isDupError(e1)){
                                printUtil.printTwoErr("组件小组" + componentGroupDO.getName(), e, e1 , releaseParam.getUuid());
                                // When the group can be neither updated nor created, its
                                // components are skipped as well.
                                continue;
                            }else {
                                DupInfo dupInfo = new DupInfo(componentGroupDO.getName(), "组件小组", null, null);
                                // Override happens only when the release's override list holds an
                                // entry matching this name and the group type label. Otherwise the
                                // clash is recorded and the group's components are skipped.
                                if(releaseParam.getOverrideInfo().contains(dupInfo)){
                                    try {
                                        // Called through self so that the lookup, delete and
                                        // create run in one transaction.
                                        self.deleteOldAndCreateNewCompGroup(componentGroupDO);
                                        printUtil.printOverride("组件小组" + componentGroupDO.getName(), releaseParam.getUuid());
                                    }catch (Exception e2){
                                        printUtil.printThreeErr("组件小组" + componentGroupDO.getName(), e,e1,e2, releaseParam.getUuid());
                                        continue;
                                    }
                                }else {
                                    addDupInfoCompGroup(componentGroupDO, releaseParam.getUuid());
                                    printUtil.printTwoErr("组件小组" + componentGroupDO.getName(), e,e1 , releaseParam.getUuid());
                                    continue;
                                }
                            }
                        }
                    }
                }
            }

            componentBOList = compGroupTree.getComponentBOList();
            // Components are also taken last to first.
            Collections.reverse(componentBOList);
            for(ComponentBO componentBO : componentBOList){
                printUtil.println("开始处理组件" + componentBO.getMetaViewBO().getViewName(), releaseParam.getUuid());
                componentBO.getMetaViewBO().setLastModifyTime(new Date());
                try {
                    // With a group the component's owner becomes the group's oid; without one the
                    // owner from the package is kept.
                    if(componentGroupDO != null) componentBO.getMetaViewBO().setOwner(componentGroupDO.getOid());
                    componentService.updateComponent(componentBO);
                    printUtil.printUpdate("组件" + componentBO.getMetaViewBO().getViewName(), releaseParam.getUuid());
                }catch (Exception e){
                    try {
                        if(componentGroupDO != null) componentBO.getMetaViewBO().setOwner(componentGroupDO.getOid());
                        // The update failed for any reason, so creation is tried. Unlike for
                        // groups, there is no "already exists" shortcut here.
                        componentService.createComponent(Collections.singletonList(componentBO), true);
                        printUtil.printCreate("组件" + componentBO.getMetaViewBO().getViewName(), releaseParam.getUuid());
                    }catch (Exception e1){
                        // Only duplicate errors can lead to an override or a recorded clash; any
                        // other create failure is logged with both exceptions.
                        if(dupInfoUtil.isDupError(e1)){
                            DupInfo dupInfo = new DupInfo(componentBO.getMetaViewBO().getViewName(), "组件", null, null);
                            if(releaseParam.getOverrideInfo().contains(dupInfo)){
                                try {
                                    if(componentGroupDO != null) componentBO.getMetaViewBO().setOwner(componentGroupDO.getOid());
                                    // Called through self so that the deletes and the create share
                                    // one transaction.
                                    self.deleteOldAndCreateNew(componentBO);
                                    printUtil.printOverride("组件" + componentBO.getMetaViewBO().getViewName(), releaseParam.getUuid());
                                }catch (Exception e2){
                                    printUtil.printThreeErr("组件" + componentBO.getMetaViewBO().getViewName(), e,e1,e2, releaseParam.getUuid());
                                }
                            }else {
                                addDupInfo(componentBO, releaseParam.getUuid());
                                printUtil.printTwoErr("组件" + componentBO.getMetaViewBO().getViewName(), e,e1 , releaseParam.getUuid());
                            }
                        }else {
                            printUtil.printTwoErr("组件" + componentBO.getMetaViewBO().getViewName(), e,e1 , releaseParam.getUuid());
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces a group by name, in one transaction when reached through the proxy. The existing
     * group with this name, if any, is deleted by oid, and the package's group is created in its
     * place.
     */
    @Transactional
    public void deleteOldAndCreateNewCompGroup(ComponentGroupDO componentGroupDO){
        ComponentGroupDO old = componentService.getCompGroupByName(componentGroupDO.getName());
        if(old != null) componentService.deleteCompGroup(old.getOid());
        componentService.createCompGroup(componentGroupDO, true);
    }

    /**
     * Records the clashing group under the release uuid, with the name and the type label filling
     * both pairs of fields.
     */
    private void addDupInfoCompGroup(ComponentGroupDO componentGroupDO, String uuid) {
        DupInfo dupInfo = new DupInfo(
                componentGroupDO.getName(), "组件小组", componentGroupDO.getName(), "组件小组"
        );
        dupInfoUtil.put(uuid, dupInfo);
    }


    /**
     * Replaces a component, in one transaction when reached through the proxy. With a class name
     * other than "*", every custom view sharing view name, class name and device type is first
     * deleted through the component service. With "*" nothing is deleted and only the create runs.
     */
    @Transactional
    public void deleteOldAndCreateNew(ComponentBO componentBO){
        if(!componentBO.getMetaViewBO().getClassName().equals("*")) {
            List<CustomViewDO> sameNameViews = customViewService.getCustomViewByViewName(
                    componentBO.getMetaViewBO().getViewName(),
                    componentBO.getMetaViewBO().getClassName(),
                    componentBO.getMetaViewBO().getDeviceType()
            );
            if(sameNameViews != null && sameNameViews.size() > 0){
                for(CustomViewDO customViewDO : sameNameViews){
                    componentService.deleteComponent(customViewDO.getOid());
                }
            }
        }
        componentService.createComponent(Collections.singletonList(componentBO), true);
    }

    /**
     * Records the clashing component under the release uuid, with its view name in both name
     * fields.
     */
    private void addDupInfo(ComponentBO componentBO, String uuid){
        DupInfo dupInfo = new DupInfo(
                componentBO.getMetaViewBO().getViewName(), "组件", componentBO.getMetaViewBO().getViewName(), "组件"
        );
        dupInfoUtil.put(uuid, dupInfo);
    }
}
