/*
 * Builds the category node for external entity classes, with one child for each class from the
 * meta model service. Each child is keyed by its class name and titled 'className : displayName'.
 * Its type is the same string as the category's key.
 */
package edu.bratato.platform.service.modelpackage.showup.components.data;

import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExternalItemClass implements DataComponent{

    @Autowired
    MetaModelService metaModelService;

    @Override
    public int getOrder() {
        // Rank 3, between the relation component (2) and the data source component (4).
        return 3;
    }

    @Override
    public ShowUpItem getOneItem() {
        ShowUpItem externalItem = new ShowUpItem();//外部实体类
        externalItem.setKeyInType("ExternalItemOnlyClass");
        externalItem.setTitle("外部实体类");
        externalItem.setType("Category");
        // Only external entities come from here; internal ones belong to the rank-1 component. An
        // empty list yields a childless category.
        List<MetaClassDO> externalEntities = metaModelService.getExternalEntities();
        for(MetaClassDO metaClassDO:externalEntities){
            ShowUpItem classItem = new ShowUpItem();
            classItem.setKeyInType(metaClassDO.getClassName());
            // For a class named Order with display name Orders, the title is 'Order : Orders'.
            classItem.setTitle(metaClassDO.getClassName() + " : " + metaClassDO.getDisplayName());
            classItem.setType("ExternalItemOnlyClass");
            externalItem.getChildren().add(classItem);
        }
        return externalItem;
    }
}
