/*
 * Builds the internal-entity branch of the show-up tree, which has the lowest order value (1) of
 * the view components here. It makes a Category root, one ViewItemClass item for each entity from
 * getInternalEntities(), and under each entity one CustomView item for each custom view of that
 * class. It matches the external-entity branch except for the entity source and the type strings
 * of the root and class items.
 */
package edu.bratato.platform.service.modelpackage.showup.components.view;

import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.service.modeler.CustomViewService;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaViewBO;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 实体类视图
 */
@Component
public class ItemClassView implements ViewComponent {

    @Autowired
    MetaModelService metaModelService;

    @Autowired
    CustomViewService customViewService;

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public ShowUpItem getOneItem() {
        ShowUpItem entityItem = new ShowUpItem();
        entityItem.setKeyInType("ViewItemClass");
        entityItem.setTitle("实体类");
        entityItem.setType("Category");

        List<MetaClassDO> internalEntities = metaModelService.getInternalEntities();
        for (MetaClassDO metaClassDO : internalEntities) {
            ShowUpItem classItem = new ShowUpItem();
            classItem.setKeyInType(metaClassDO.getClassName());
            classItem.setTitle(metaClassDO.getClassName() + " : " + metaClassDO.getDisplayName());
            // Class items use the type ViewItemClass, the same string as the root's key, which
            // sets them apart from external and relation class items.
            classItem.setType("ViewItemClass");

            List<MetaViewBO> metaViewBOList = customViewService.getMetaViewBO(metaClassDO.getClassName(), false, false);
            for (MetaViewBO viewBO : metaViewBOList) {
                ShowUpItem viewItem = new ShowUpItem();
                viewItem.setKeyInType(viewBO.getClassName() + ":" + viewBO.getViewName());
                viewItem.setTitle(viewBO.getViewName() + " : " + viewBO.getDisplayName());
                viewItem.setType("CustomView");
                classItem.getChildren().add(viewItem);
            }
            entityItem.getChildren().add(classItem);
        }
        return entityItem;
    }
}
