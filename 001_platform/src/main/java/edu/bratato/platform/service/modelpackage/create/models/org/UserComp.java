/*
 * Builds the "user" model. It finds the picked Category "user" under Category "orgModel" and
 * returns the User entities named by that node's direct User children, looked up through
 * OrgService. Unlike GroupTreeComp, it produces a flat list and never descends below those
 * children.
 */
package edu.bratato.platform.service.modelpackage.create.models.org;

import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.org.OrgService;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserComp implements OrgComponent {
    @Autowired
    OrgService orgService;
    
    @PersistenceContext
    EntityManager em;

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public String getName() {
        return "user";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> wholeNodes = packageParam.getWholeNodes();
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(wholeNodes);
        // No matching category gives an empty list, not null.
        ShowUpItem showUpItem = getMyShowUpItem(pickedNodes);
        if (showUpItem == null) {
            return new LinkedList<>();
        }
        List<User> users = new LinkedList<>();
        for (ShowUpItem item : showUpItem.getChildren()) {
            // Children of any other type are skipped, and names that resolve to no user are left
            // out silently.
            if ("User".equals(item.getType())) {
                User user = orgService.getUserByName(item.getKeyInType());
                if (user != null) {
                    // Detaching removes the user from the persistence context, so later changes to
                    // the returned objects are not tracked or flushed by it.
                    em.detach(user);
                    users.add(user);
                }
            }
        }
        return users;
    }

    /**
     * Same two-level search as in GroupTreeComp, with "user" as the key; the first match is
     * returned.
     */
    ShowUpItem getMyShowUpItem(List<ShowUpItem> showUpItemList) {
        for (ShowUpItem item : showUpItemList) {
            if ("Category".equals(item.getType()) && "orgModel".equals(item.getKeyInType())) {
                for (ShowUpItem child : item.getChildren()) {
                    if ("Category".equals(child.getType()) && "user".equals(child.getKeyInType())) {
                        return child;
                    }
                }
            }
        }
        return null;
    }
}
