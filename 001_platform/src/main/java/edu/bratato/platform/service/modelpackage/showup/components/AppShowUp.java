/*
 * Builds the functional-model category of a tree of ShowUpItem nodes. The constructor sorts the
 * injected AppComponent beans once. Each getOneItem call then asks every component, in that order
 * and with the caller's environment, for its own subtree. It collects those subtrees under a fresh
 * "Category" root and attaches a map from item type keys to count labels.
 */
package edu.bratato.platform.service.modelpackage.showup.components;

import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.showup.Showable;
import edu.bratato.platform.service.modelpackage.showup.components.app.AppComponent;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppShowUp implements Showable {
    private final List<AppComponent> appComponentList;

    @Autowired
    EntityManager em;

    /**
     * @param appComponentList Spring会将所有实现了AppComponent的Bean自动注入进来
     */
    @Autowired
    public AppShowUp(List<AppComponent> appComponentList) {
        // Sorts the injected list in place by ascending getOrder. Collections.sort is stable, so
        // components with equal order keep the order in which they were injected, and children
        // appear in that same fixed order in every tree built later.
        Collections.sort(appComponentList, Comparator.comparing(AppComponent::getOrder));
        this.appComponentList = appComponentList;
    }

    @Override
    public Integer getShowNumber() {
        return 40;
    }

    @Override
    public ShowUpItem getOneItem(Environment env) {
        ShowUpItem showUpItem = new ShowUpItem();
        showUpItem.setKeyInType("funcModel");
        showUpItem.setTitle("功能模型");
        showUpItem.setOriginTitle("功能模型");
        showUpItem.setType("Category");

        // Every call creates new nodes, so repeated calls never share children.
        for (AppComponent appComponent : appComponentList) {
            ShowUpItem subItem = appComponent.getOneItem(env);
            showUpItem.getChildren().add(subItem);
        }

        // A LinkedHashMap keeps insertion order, so iteration yields App, Module, Folder, Opr,
        // GlobalFunction in exactly this sequence.
        showUpItem.setKey2countName(new LinkedHashMap<>());
        showUpItem.getKey2countName().put("App", "应用数目");
        showUpItem.getKey2countName().put("Module", "模块数目");
        showUpItem.getKey2countName().put("Folder", "folder数目");
        showUpItem.getKey2countName().put("Opr", "操作数目");
        showUpItem.getKey2countName().put("GlobalFunction", "全局操作数目");

        return showUpItem;
    }
}
