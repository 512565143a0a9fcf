/*
 * Builds the component-group branch of the show-up tree. It makes a Category root, one
 * ComponentGroup item for each group returned by ComponentService.getTree(false), and under each
 * group one ComponentView item for each child meta view. The tree is rebuilt from service data on
 * every call, so nothing is kept between calls.
 */
package edu.bratato.platform.service.modelpackage.showup.components.view;

import edu.bratato.platform.service.modeler.ComponentService;
import edu.bratato.platform.service.modeler.bo.ComponentChild;
import edu.bratato.platform.service.modeler.bo.ComponentTree;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 展示组件视图
 */
@Component
public class ComponentView implements ViewComponent {

    @Autowired
    ComponentService componentService;

    @Override
    public int getOrder() {
        // Fixed sort value. ViewComponent describes getOrder as the sort condition, and the other
        // view components here return 1, 2, 3 and 5.
        return 4;
    }

    @Override
    public ShowUpItem getOneItem() {
        ShowUpItem entityItem = new ShowUpItem();
        entityItem.setKeyInType("ComponentGroup");
        entityItem.setTitle("组件分组");
        entityItem.setType("Category");

        List<ComponentTree> componentTreeList = componentService.getTree(false);

        for (ComponentTree componentTree : componentTreeList) {
            ShowUpItem compGroupItem = new ShowUpItem();
            compGroupItem.setKeyInType(componentTree.getGroup().getName());
            // The group title has the form name : displayName, so a group named base with display
            // name Basic is titled base : Basic.
            compGroupItem.setTitle(componentTree.getGroup().getName() + " : " + componentTree.getGroup().getDisplayName());
            compGroupItem.setType("ComponentGroup");
            List<ComponentChild> componentChildList = componentTree.getChildren();
            for (ComponentChild componentChild : componentChildList) {
                ShowUpItem compViewItem = new ShowUpItem();
                // Views here are keyed by their oid, not by class and view name as in the
                // class-based branches.
                compViewItem.setKeyInType(componentChild.getMetaViewBO().getOid());
                compViewItem.setTitle(componentChild.getMetaViewBO().getViewName() + " : " + componentChild.getMetaViewBO().getDisplayName());
                compViewItem.setType("ComponentView");
                compGroupItem.getChildren().add(compViewItem);
            }
            entityItem.getChildren().add(compGroupItem);
        }
        return entityItem;
    }
}
