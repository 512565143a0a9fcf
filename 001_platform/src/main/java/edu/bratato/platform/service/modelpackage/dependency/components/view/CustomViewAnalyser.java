/*
 * Finds what a meta-model view depends on, given a key of the form className:viewName. The view is
 * looked up once for each device type and app form type pair. Each variant that is found adds an
 * item for the owning class, typed by its class category, plus every dependency the view-content
 * manager reports for that variant's V3 content. The result is the union over all variants.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view;

import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.AppFormType;
import edu.bratato.platform.domain.modeler.valuetype.DeviceType;
import edu.bratato.platform.service.modeler.CustomViewService;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaViewBO;
import edu.bratato.platform.service.modelpackage.dependency.Analysable;
import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 元模型视图依赖分析器
 * 依赖类型:CustomView
 * 依赖key为className:viewName
 * 1.metaClass的分类:ItemOnlyClass/RelationOnlyClass/ExternalItemOnlyClass
 * 2.视图内容
 */
@Component
public class CustomViewAnalyser implements Analysable {
    @Autowired
    CustomViewService customViewService;
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    ViewContentAnalyserManager viewContentAnalyserManager;

    @Override
    public String getType() {
        return "CustomView";
    }

    @Override
    public Set<DependencyItem> analyseDependency(DependencyItem item) {
        Set<DependencyItem> res = new HashSet<>();
        // Keys that do not split into exactly two parts give an empty set. For example,
        // "Order:list" gives class "Order" and view "list", while "Order" or "a:b:c" returns
        // nothing.
        if(item.getKey().split(":").length != 2)
            return res;
        String className = item.getKey().split(":")[0];
        // The class is fetched once and reused for every variant in the loops below.
        MetaClassDO metaClassDO = metaModelService.getClassDOByName(className);
        String viewName = item.getKey().split(":")[1];
        for (DeviceType deviceType : DeviceType.values()) {
            for (AppFormType appFormType : AppFormType.values()) {
                // Each device and form combination is tried on its own. An exception from the
                // lookup or the analysis skips only that combination and keeps the items already
                // gathered.
                try{
                    MetaViewBO metaViewBO=customViewService.getMetaViewBOByViewNameAndClassName(viewName, className,deviceType,appFormType,true,true);
                    if(metaViewBO != null){
                        // dependency item
                        DependencyItem dependencyItem = new DependencyItem();
                        dependencyItem.setKey(className);
                        // Maps the class category to the matching *OnlyClass type. A category
                        // other than these three leaves the item's type unset.
                        switch (metaClassDO.getClassCategory()) {
                            case ItemClass:
                                dependencyItem.setType("ItemOnlyClass");
                                break;
                            case RelationClass:
                                dependencyItem.setType("RelationOnlyClass");
                                break;
                            case ExternalItemClass:
                                dependencyItem.setType("ExternalItemOnlyClass");
                                break;
                        }
                        res.add(dependencyItem);
                        // Content dependencies are gathered per variant, so views that differ by
                        // device or form type each add their own items.
                        Set<DependencyItem> dependencyItemSet = viewContentAnalyserManager.analyseFormContent(metaViewBO.getV3Content());
                        res.addAll(dependencyItemSet);
                    }
                }catch (Exception e){
                }

            }
        }
        return res;
    }
}
