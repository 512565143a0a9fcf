/*
 * Builds the category node for relation classes, turning each MetaRelationBO from the meta model
 * service into a child keyed by its class name and titled 'className : displayName'. It is built
 * the same way as the entity components; only the source list and the RelationOnlyClass type
 * differ.
 */
package edu.bratato.platform.service.modelpackage.showup.components.data;

import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RelationClass implements DataComponent{

    @Autowired
    MetaModelService metaModelService;

    @Override
    public int getOrder() {
        // Rank 2 among the data components here.
        return 2;
    }

    @Override
    public ShowUpItem getOneItem() {
        ShowUpItem relationItem = new ShowUpItem();//关联类
        relationItem.setKeyInType("RelationOnlyClass");
        relationItem.setTitle("关联类");
        relationItem.setType("Category");
        List<MetaRelationBO> relations = metaModelService.getAllRelations();
        for (MetaRelationBO metaRelationBO : relations) {
            ShowUpItem classItem = new ShowUpItem();
            classItem.setKeyInType(metaRelationBO.getClassName());
            classItem.setTitle(metaRelationBO.getClassName() + " : " + metaRelationBO.getDisplayName());
            // The child type repeats the category's key string.
            classItem.setType("RelationOnlyClass");
            relationItem.getChildren().add(classItem);
        }
        return relationItem;
    }
}
