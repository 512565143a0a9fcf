/*
 * Collects what a query operation depends on, given a DependencyItem whose key is the operation's
 * oid. It adds GlobalFunction items for global functions used in the condition expression, and one
 * CustomView item keyed by target class and view name. It adds class items for the target class
 * and for the class at the start of the module name, each typed by that class's category. It also
 * adds two img items, for the default and active images named in the operation's extSettings JSON.
 * The class and image steps each run in their own try block with an empty catch, so one failing
 * step does not stop the others.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.app;

import edu.bratato.platform.dao.itemclass.QueryOprConfigDao;
import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modelpackage.dependency.Analysable;
import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;
import edu.bratato.platform.service.modelpackage.dependency.components.app.util.FrontScriptAnalyser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OprAnalyser implements Analysable {
    @Autowired
    EntityManager em;

    @Autowired
    OperationService operationService;

    @Autowired
    QueryOprConfigDao queryOprConfigDao;

    @Autowired
    MetaModelService metaModelService;

    @Override
    public String getType() {
        return "Opr";
    }

    @Override
    public Set<DependencyItem> analyseDependency(DependencyItem oprItem) {
        Set<DependencyItem> res = new HashSet<>();
        // All items come from this record; when it is null, the result is an empty set.
        QueryOprConfig queryOprConfig = queryOprConfigDao.getOne(oprItem.getKey());

        if (queryOprConfig != null) {
            // Each global operation that FrontScriptAnalyser finds referenced in the condition
            // expression contributes its oid as a GlobalFunction item.
            List<QueryOprConfig> usedGFList = FrontScriptAnalyser.getGlobalFunctions(queryOprConfig.getConditionExpre(), operationService.getGlobalOperationsCollection());
            for (QueryOprConfig gf : usedGFList) {
                DependencyItem tempItem = new DependencyItem();
                tempItem.setKey(gf.getOid());
                tempItem.setType("GlobalFunction");
                res.add(tempItem);
            }

            // 添加对视图的依赖，键为类名加冒号加视图名称
            DependencyItem tempItem = new DependencyItem();
            // For example, target class Order with view list gives Order:list; a null target class
            // or view name becomes the text null in the key.
            tempItem.setKey(queryOprConfig.getTargetClass() + ":" + queryOprConfig.getViewName());
            tempItem.setType("CustomView");
            res.add(tempItem);

            //添加操作对分类节点的依赖
            try {
                String classname = queryOprConfig.getTargetClass();
                MetaClassDO metaClassDO = metaModelService.getClassDOByName(classname);
                if (metaClassDO!=null) {
                    // Only ItemClass, RelationClass and ExternalItemClass produce an item, typed
                    // ItemOnlyClass, RelationOnlyClass or ExternalItemOnlyClass; other categories
                    // and unknown names add nothing.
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
                }
            }catch (Exception e){
            }
            try {
                // The split is on the literal "-*", so Order-*main gives Order, and a module name
                // without it is used whole; a null module name throws, and the empty catch skips
                // this item.
                String classname = queryOprConfig.getModuleName().split("\\-\\*")[0];
                MetaClassDO metaClassDO = metaModelService.getClassDOByName(classname);
                if (metaClassDO!=null) {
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
                }
            }catch (Exception e){
            }

            try {
                JSONObject jsonObject = JSONObject.fromObject(queryOprConfig.getExtSettings());

                // Both keys are read before either item is added, so if defImg or actImg is
                // missing, calling toString on the null value throws and neither image is added.
                String defImg = jsonObject.get("defImg").toString();
                String actImg = jsonObject.get("actImg").toString();
                DependencyItem item = new DependencyItem();
                // The image value itself serves as the item key, with type img.
                item.setKey(defImg);
                item.setType("img");
                res.add(item);
                DependencyItem item1 = new DependencyItem();
                item1.setKey(actImg);
                item1.setType("img");
                res.add(item1);
            }catch (Exception e){
            }
        }
        return res;
    }
}
