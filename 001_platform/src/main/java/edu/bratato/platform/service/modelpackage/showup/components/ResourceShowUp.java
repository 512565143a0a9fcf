/*
 * Builds the resource-files category. It collects one subtree from each injected
 * ResourceComponent, in ascending getOrder, under a root "Category" node, then attaches count
 * labels for image and super-control files. The environment argument is not forwarded, because
 * ResourceComponent.getOneItem takes no parameters.
 */
package edu.bratato.platform.service.modelpackage.showup.components;

import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.showup.Showable;
import edu.bratato.platform.service.modelpackage.showup.components.resource.ResourceComponent;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResourceShowUp implements Showable {
    private final List<ResourceComponent> resourceComponentList;

    @Autowired
    public ResourceShowUp(List<ResourceComponent> resourceComponentList) {
        // Sorted once, in place and stably, so components with equal order keep their injection
        // order and every built tree lists children the same way.
        Collections.sort(resourceComponentList, Comparator.comparing(ResourceComponent::getOrder));
        this.resourceComponentList = resourceComponentList;
    }


    @Override
    public Integer getShowNumber() {
        return 80;
    }

    @Override
    public ShowUpItem getOneItem(Environment env) {
        ShowUpItem showUpItem = new ShowUpItem();
        showUpItem.setKeyInType("resourceFiles");
        showUpItem.setTitle("资源文件");
        showUpItem.setOriginTitle("资源文件");
        showUpItem.setType("Category");

        for (ResourceComponent resourceComponent : resourceComponentList) {
            ShowUpItem resourceComponentShowItem = resourceComponent.getOneItem();
            showUpItem.getChildren().add(resourceComponentShowItem);
        }

        // The LinkedHashMap preserves the order img, then SuperControlFileUUID, when iterated.
        showUpItem.setKey2countName(new LinkedHashMap<>());
        showUpItem.getKey2countName().put("img", "图片文件数目");
        showUpItem.getKey2countName().put("SuperControlFileUUID", "超级控件文件数目");

        return showUpItem;
    }
}
