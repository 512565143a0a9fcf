/*
 * Scans a flat configuration map for entries whose key names a class reference, resolves each
 * referenced class through MetaModelService, and reports it as a dependency typed by the class's
 * category. Each matching value is cut at its first "&" before lookup. Class names that resolve to
 * nothing are skipped. An exception on one entry is printed, and the scan moves on to the next
 * key, so the method still returns what it has collected.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view.components.BasicAnalyseComp.classComp;

import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;
import edu.bratato.platform.service.modelpackage.dependency.components.view.components.BasicAnalyseComp.BasicComp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 分析类依赖
 */
@Component
public class ClassBasicComp implements BasicComp {
    /**
     * Keys whose values carry a class name. Any key outside this list is ignored, so a new
     * class-bearing key must be added here to be picked up.
     */
    private List<String> classKeyWords = new ArrayList<String>(Arrays.asList("className", "oprTargetClass", "refClass", "targetClass", "targetRelationClass", "bindTargetClass"));
    @Autowired
    MetaModelService metaModelService;

    @Override
    public Set<DependencyItem> analyseMap(Map<String, Object> map) {
        Set<DependencyItem> res = new HashSet<>();
        for (String key : map.keySet()) {
            Object object = map.get(key);
            if (classKeyWords.contains(key)) {
                try {
                    // Only the text before the first "&" is the class name. For example,
                    // "Order&extra" gives "Order", and a value with no "&" is used whole.
                    String classname = object.toString().split("&")[0];
                    MetaClassDO metaClassDO = metaModelService.getClassDOByName(classname);
                    if (metaClassDO == null) continue;
                    // Only these three categories produce an item, each with its own type string.
                    // A class of any other category exists but adds nothing.
                    if (ClassCategory.ItemClass.equals(metaClassDO.getClassCategory())) {
                        DependencyItem item = new DependencyItem();
                        item.setKey(classname);
                        item.setType("ItemOnlyClass");
                        res.add(item);
                    } else if (ClassCategory.RelationClass.equals(metaClassDO.getClassCategory())) {
                        DependencyItem item = new DependencyItem();
                        item.setKey(classname);
                        item.setType("RelationOnlyClass");
                        res.add(item);
                    } else if (ClassCategory.ExternalItemClass.equals(metaClassDO.getClassCategory())) {
                        DependencyItem item = new DependencyItem();
                        item.setKey(classname);
                        item.setType("ExternalItemOnlyClass");
                        res.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }
}
