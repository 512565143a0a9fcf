/*
 * Builds the relation-class branch of the show-up tree. It makes a Category root, one
 * ViewRelationClass item for each relation from getAllRelations(), and under each one a CustomView
 * item for each custom view of that relation's class name. Relations are handled like entity
 * classes: their class name is both the item key and the key for the view lookup.
 */
package edu.bratato.platform.service.modelpackage.showup.components.view;

import edu.bratato.platform.service.modeler.CustomViewService;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.modeler.bo.MetaViewBO;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 关系类视图
 */
@Component
public class RelationClassView implements ViewComponent {

    @Autowired
    MetaModelService metaModelService;

    @Autowired
    CustomViewService customViewService;

    @Override
    public int getOrder() {
        // Order 2 puts this branch after internal entities (1) and before external entities (3)
        // when items are sorted by this value.
        return 2;
    }

    @Override
    public ShowUpItem getOneItem() {
        ShowUpItem relationItem = new ShowUpItem();
        relationItem.setKeyInType("ViewRelationClass");
        relationItem.setTitle("关联类");
        relationItem.setType("Category");

        List<MetaRelationBO> relations = metaModelService.getAllRelations();

        for (MetaRelationBO metaRelationBO : relations) {
            ShowUpItem classItem = new ShowUpItem();
            classItem.setKeyInType(metaRelationBO.getClassName());
            classItem.setTitle(metaRelationBO.getClassName() + " : " + metaRelationBO.getDisplayName());
            classItem.setType("ViewRelationClass");

            List<MetaViewBO> metaViewBOList = customViewService.getMetaViewBO(metaRelationBO.getClassName(), false, false);
            for (MetaViewBO viewBO : metaViewBOList) {
                ShowUpItem viewItem = new ShowUpItem();
                // The class:view key format matches the entity branches, so a CustomView key alone
                // does not show which branch it came from.
                viewItem.setKeyInType(viewBO.getClassName() + ":" + viewBO.getViewName());
                viewItem.setTitle(viewBO.getViewName() + " : " + viewBO.getDisplayName());
                viewItem.setType("CustomView");
                classItem.getChildren().add(viewItem);
            }
            relationItem.getChildren().add(classItem);
        }
        return relationItem;
    }
}
