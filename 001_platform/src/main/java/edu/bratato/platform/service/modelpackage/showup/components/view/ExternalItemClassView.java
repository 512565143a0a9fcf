/*
 * Builds the external-entity branch of the show-up tree. It makes a Category root, one
 * ViewExternalItemClass item for each entity from MetaModelService.getExternalEntities(), and
 * under each entity one CustomView item for each custom view found for its class name. The view
 * lookup runs once per external entity.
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
 * 外部实体类视图
 */
@Component
public class ExternalItemClassView implements ViewComponent {

    @Autowired
    MetaModelService metaModelService;

    @Autowired
    CustomViewService customViewService;

    @Override
    public int getOrder() {
        return 3;
    }

    @Override
    public ShowUpItem getOneItem() {
        ShowUpItem externalItem = new ShowUpItem();
        externalItem.setKeyInType("ViewExternalItemClass");
        externalItem.setTitle("外部实体类");
        externalItem.setType("Category");

        List<MetaClassDO> externalEntities = metaModelService.getExternalEntities();
        for (MetaClassDO metaClassDO : externalEntities) {
            ShowUpItem classItem = new ShowUpItem();
            classItem.setKeyInType(metaClassDO.getClassName());
            classItem.setTitle(metaClassDO.getClassName() + " : " + metaClassDO.getDisplayName());
            classItem.setType("ViewExternalItemClass");

            // Both boolean flags are passed as false, the same values the internal-entity and
            // relation branches use.
            List<MetaViewBO> metaViewBOList = customViewService.getMetaViewBO(metaClassDO.getClassName(), false, false);
            for (MetaViewBO viewBO : metaViewBOList) {
                ShowUpItem viewItem = new ShowUpItem();
                // The view key joins class and view name with a bare colon, so a view named list
                // on class Order gets the key Order:list; the title uses a spaced separator
                // instead.
                viewItem.setKeyInType(viewBO.getClassName() + ":" + viewBO.getViewName());
                viewItem.setTitle(viewBO.getViewName() + " : " + viewBO.getDisplayName());
                viewItem.setType("CustomView");
                classItem.getChildren().add(viewItem);
            }
            externalItem.getChildren().add(classItem);
        }
        return externalItem;
    }
}
