/*
 * Builds the data-model category. It asks each injected DataComponent for one subtree and collects
 * them under a root "Category" node, followed by a map from type keys to count labels. The
 * component list is sorted once at construction, and the environment passed to getOneItem is not
 * handed on, since DataComponent.getOneItem takes no argument.
 */
package edu.bratato.platform.service.modelpackage.showup.components;

import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.showup.Showable;
import edu.bratato.platform.service.modelpackage.showup.components.data.DataComponent;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClassShowUp implements Showable {
    private final List<DataComponent> dataComponentList;

    @Autowired
    public ClassShowUp(List<DataComponent> dataComponentList) {
        // In-place stable sort by ascending getOrder. This fixes, at startup, the order of
        // children in every tree built afterwards; components with equal order keep their
        // injection order.
        Collections.sort(dataComponentList, Comparator.comparing(DataComponent::getOrder));
        this.dataComponentList = dataComponentList;
    }

    @Override
    public Integer getShowNumber() {
        return 20;
    }

    @Override
    public ShowUpItem getOneItem(Environment env) {
        ShowUpItem showUpItem = new ShowUpItem();
        showUpItem.setKeyInType("dataModel");
        showUpItem.setTitle("数据模型");
        showUpItem.setOriginTitle("数据模型");
        showUpItem.setType("Category");

        for (DataComponent dataComponent : dataComponentList) {
            ShowUpItem subItem = dataComponent.getOneItem();
            showUpItem.getChildren().add(subItem);
        }

        // The LinkedHashMap iterates in put order: ItemOnlyClass, RelationOnlyClass, DataSource,
        // then ExternalItemOnlyClass.
        showUpItem.setKey2countName(new LinkedHashMap<>());
        showUpItem.getKey2countName().put("ItemOnlyClass", "实体类数目");
        showUpItem.getKey2countName().put("RelationOnlyClass", "关联类数目");
        showUpItem.getKey2countName().put("DataSource", "外部数据连接数目");
        showUpItem.getKey2countName().put("ExternalItemOnlyClass", "外部实体类数目");

        return showUpItem;
    }
}
