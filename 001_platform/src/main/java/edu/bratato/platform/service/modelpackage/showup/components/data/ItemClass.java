/*
 * Builds the category node for internal entity classes. Each class from the meta model service
 * becomes a child keyed by class name, titled 'className : displayName' and typed ItemOnlyClass,
 * the same string used as the category key.
 */
package edu.bratato.platform.service.modelpackage.showup.components.data;

import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ItemClass implements DataComponent {

    @Autowired
    MetaModelService metaModelService;

    @Override
    public int getOrder() {
        // Lowest rank among the data components here.
        return 1;
    }

    @Override
    public ShowUpItem getOneItem() {
        ShowUpItem entityItem = new ShowUpItem();//实体类
        entityItem.setKeyInType("ItemOnlyClass");
        entityItem.setTitle("实体类");
        entityItem.setType("Category");
        // Only internal entities come from here; external ones are handled by the rank-3
        // component. An empty list yields a category with no children.
        List<MetaClassDO> internalEntities = metaModelService.getInternalEntities();
        for(MetaClassDO metaClassDO:internalEntities){
            ShowUpItem classItem = new ShowUpItem();
            classItem.setKeyInType(metaClassDO.getClassName());
            classItem.setTitle(metaClassDO.getClassName() + " : " + metaClassDO.getDisplayName());
            classItem.setType("ItemOnlyClass");
            entityItem.getChildren().add(classItem);
        }
        return entityItem;
    }
}
