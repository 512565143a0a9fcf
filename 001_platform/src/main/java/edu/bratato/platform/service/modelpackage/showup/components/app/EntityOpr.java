/*
 * Builds the "实体类操作" category, with one OprItemClass node per entity class returned by
 * OperationService and Opr leaves for that class's query operations. getOneItem fetches the entity
 * operation map and resolves each key to class metadata through MetaModelService. It then nests
 * the operations beneath that class's node.
 */
package edu.bratato.platform.service.modelpackage.showup.components.app;

import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.OperationService;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntityOpr implements AppComponent {
    @Autowired
    OperationService operationService;
    @Autowired
    MetaModelService metaModelService;
    /**
     * Order value 3; App returns 1, GlobalFunc 2 and RelationClassOpr 4.
     */
    @Override
    public int getOrder() {
        return 3;
    }

    @Override
    public ShowUpItem getOneItem(Environment env) {
        ShowUpItem entityOpr = new ShowUpItem();
        entityOpr.setKeyInType("EntityOpr");
        entityOpr.setTitle("实体类操作");
        entityOpr.setType("Category");

        // Keys are class names and values their operations; nodes appear in whatever order the
        // returned map's key set iterates.
        Map<String, List<QueryOprConfig>> realData = operationService.getEntitiesOperationsCollection(null);
        for (String key:realData.keySet()){
            // The class found here is read with no null check, so every key must name a class
            // getClassDOByName can find.
            MetaClassDO metaClassDO = metaModelService.getClassDOByName(key);
            ShowUpItem classItem = new ShowUpItem();
            classItem.setKeyInType(metaClassDO.getClassName());
            classItem.setTitle(metaClassDO.getClassName()+" : "+metaClassDO.getDisplayName());
            classItem.setType("OprItemClass");
            for (QueryOprConfig queryOprConfig:realData.get(key)){
                ShowUpItem temp = new ShowUpItem();
                temp.setKeyInType(queryOprConfig.getOid());
                temp.setTitle(queryOprConfig.getAuthority()+" : "+queryOprConfig.getDisplayName());
                temp.setType("Opr");
                classItem.getChildren().add(temp);
            }
            entityOpr.getChildren().add(classItem);
        }
        return entityOpr;
    }
}
