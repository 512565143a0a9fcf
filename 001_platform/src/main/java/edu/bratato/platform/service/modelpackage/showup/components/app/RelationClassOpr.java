/*
 * Builds the "关联类操作" category for relation classes in the same way as EntityOpr.
 * OperationService's relation operation map is keyed by class name, and each key is resolved
 * through MetaModelService to class metadata. That class becomes an OprRelationClass node with one
 * Opr leaf per query operation.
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
public class RelationClassOpr implements AppComponent {
    @Autowired
    OperationService operationService;
    @Autowired
    MetaModelService metaModelService;
    /**
     * Order value 4, the highest among the four components here.
     */
    @Override
    public int getOrder() {
        return 4;
    }

    @Override
    public ShowUpItem getOneItem(Environment env) {
        ShowUpItem relationOpr = new ShowUpItem();
        relationOpr.setKeyInType("RelationOpr");
        relationOpr.setTitle("关联类操作");
        relationOpr.setType("Category");

        // Node order follows the iteration order of the returned map's key set.
        Map<String, List<QueryOprConfig>> realData = operationService.getRelationsOperationsCollection(null);
        for (String key:realData.keySet()){
            // The class found here is read with no null check, so each key must name a class
            // getClassDOByName can resolve.
            MetaClassDO metaClassDO = metaModelService.getClassDOByName(key);
            ShowUpItem classItem = new ShowUpItem();
            classItem.setKeyInType(metaClassDO.getClassName());

            classItem.setTitle(metaClassDO.getClassName()+" : "+metaClassDO.getDisplayName());
            classItem.setType("OprRelationClass");
            for (QueryOprConfig queryOprConfig:realData.get(key)){
                ShowUpItem temp = new ShowUpItem();
                temp.setKeyInType(queryOprConfig.getOid());
                temp.setTitle(queryOprConfig.getAuthority()+" : "+queryOprConfig.getDisplayName());
                temp.setType("Opr");
                classItem.getChildren().add(temp);
            }
            relationOpr.getChildren().add(classItem);
        }
        return relationOpr;
    }
}
