/*
 * Builds the user category node as a flat list. It asks the org service for users matching a null
 * condition within the given Environment and adds one child per user, keyed by user name and
 * titled 'name : displayName'.
 */
package edu.bratato.platform.service.modelpackage.showup.components.user;

import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.utils.EnvironmentBuilder;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Users implements UserComponent {

    @Autowired
    OrgService orgService;

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Override
    public int getOrder() {
        // Rank 1, before the group tree's 2.
        return 1;
    }

    @Override
    public ShowUpItem getOneItem(Environment env) {
        ShowUpItem userShowUpItem=new ShowUpItem();
        userShowUpItem.setKeyInType("user");
        userShowUpItem.setTitle("用户");
        userShowUpItem.setType("Category");
        List<ShowUpItem> children = new ArrayList<>();
        // The null condition and env are passed straight to the service, which decides what they
        // filter.
        List<User> users = orgService.getUsersByConditionAndEnv(null, env);

        // A null result gives a category with no children instead of an exception.
        if (users != null) {
            for (User user : users) {
                ShowUpItem userItem = new ShowUpItem();
                userItem.setKeyInType(user.getName());
                userItem.setTitle(user.getName()+" : "+user.getDisplayName());
                // Children are typed User, so unlike in the group tree every node under this
                // category is a leaf.
                userItem.setType("User");
                children.add(userItem);
            }
        }
        userShowUpItem.getChildren().addAll(children);
        return userShowUpItem;
    }
}
