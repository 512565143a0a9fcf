/*
 * Builds the form-model category from the injected ViewComponent beans, which are sorted once by
 * ascending getOrder. It puts one child subtree per component under a new root "Category" node and
 * adds a map of four type keys to count labels. The environment argument is not forwarded, since
 * ViewComponent.getOneItem takes no parameters.
 */
package edu.bratato.platform.service.modelpackage.showup.components;

import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.showup.Showable;
import edu.bratato.platform.service.modelpackage.showup.components.view.ViewComponent;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ViewShowUp implements Showable {
    private final List<ViewComponent> viewComponentList;

    @Autowired
    public ViewShowUp(List<ViewComponent> viewComponentList) {
        // The sort is stable and mutates the injected list itself, so the order chosen here holds
        // for every later call.
        Collections.sort(viewComponentList, Comparator.comparing(ViewComponent::getOrder));
        this.viewComponentList = viewComponentList;
    }

    @Override
    public Integer getShowNumber() {
        return 30;
    }

    @Override
    public ShowUpItem getOneItem(Environment env) {
        ShowUpItem showUpItem = new ShowUpItem();
        showUpItem.setKeyInType("viewModel");
        showUpItem.setTitle("表单模型");
        showUpItem.setOriginTitle("表单模型");
        showUpItem.setType("Category");

        for (ViewComponent viewComponent : viewComponentList) {
            ShowUpItem subItem = viewComponent.getOneItem();
            showUpItem.getChildren().add(subItem);
        }

        // LinkedHashMap iteration follows the put order below, from CustomView through
        // ComponentGroup and ComponentView to FavoriteSuperControl.
        showUpItem.setKey2countName(new LinkedHashMap<>());
        showUpItem.getKey2countName().put("CustomView", "表单数目");
        showUpItem.getKey2countName().put("ComponentGroup", "组件组数目");
        showUpItem.getKey2countName().put("ComponentView", "组件数目");
        showUpItem.getKey2countName().put("FavoriteSuperControl", "收藏的超级控件数目");

        return showUpItem;
    }
}
