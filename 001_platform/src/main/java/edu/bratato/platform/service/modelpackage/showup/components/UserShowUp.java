/*
 * Builds the organization-model category. The constructor fixes the order of the injected
 * UserComponent beans by ascending getOrder. Each getOneItem call gathers one subtree per
 * component, passing the caller's environment to each, under a new root "Category" node with user
 * and user-group count labels.
 */
package edu.bratato.platform.service.modelpackage.showup.components;

import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.modelpackage.showup.Showable;
import edu.bratato.platform.service.modelpackage.showup.components.user.UserComponent;
import edu.bratato.platform.service.org.bo.Environment;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserShowUp implements Showable {
    private final List<UserComponent> userComponentList;

    @Autowired
    public UserShowUp(List<UserComponent> userComponentList) {
        // Stable in-place sort: equal orders keep injection order, and the sorted list is shared
        // by all later calls.
        Collections.sort(userComponentList, Comparator.comparing(UserComponent::getOrder));
        this.userComponentList = userComponentList;
    }

    @Override
    public Integer getShowNumber() {
        return 10;
    }

    @Override
    public ShowUpItem getOneItem(Environment env) {
        ShowUpItem showUpItem = new ShowUpItem();
        showUpItem.setKeyInType("orgModel");
        showUpItem.setTitle("组织模型");
        showUpItem.setOriginTitle("组织模型");
        showUpItem.setType("Category");

        // An empty component list yields a root with no children that still carries both count
        // labels, because the map is attached after this loop.
        for (UserComponent userComponent : userComponentList) {
            ShowUpItem userComponentShowItem = userComponent.getOneItem(env);
            showUpItem.getChildren().add(userComponentShowItem);
        }

        showUpItem.setKey2countName(new LinkedHashMap<>());
        showUpItem.getKey2countName().put("User", "用户数目");
        showUpItem.getKey2countName().put("UserGroup", "用户组数目");

        return showUpItem;
    }
}
