/*
 * Builds the "user2group" model: the user-to-group links whose user and group were both picked. It
 * collects the keys of User and UserGroup nodes from ModelFileCreator.getFlattenNodes over the
 * picked tree. It then resolves every link from OrgService to its user and group, and keeps the
 * link only when both names are in those sets.
 */
package edu.bratato.platform.service.modelpackage.create.models.org;

import edu.bratato.platform.domain.itemclass.org.Group;
import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.domain.itemclass.org.User2Group;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.org.OrgService;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class User2GroupComp implements OrgComponent {
    @Autowired
    OrgService orgService;

    @Override
    public int getOrder() {
        return 3;
    }

    @Override
    public String getName() {
        return "user2group";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> wholeNodes = packageParam.getWholeNodes();
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(wholeNodes);
        List<User2Group> res = new LinkedList<>();

        // Both sets hold node keys (getKeyInType), so the check below compares entity names
        // against those keys.
        Set<String> userNameList = ModelFileCreator.getFlattenNodes(pickedNodes, item -> "User".equals(item.getType()))
                .stream().map(item -> item.getKeyInType()).collect(Collectors.toSet());

        Set<String> groupNameList = ModelFileCreator.getFlattenNodes(pickedNodes, item -> "UserGroup".equals(item.getType()))
                .stream().map(item -> item.getKeyInType()).collect(Collectors.toSet());

        // Each link costs two lookups: the left oid is resolved as a user and the right oid as a
        // group, and links where either returns null are dropped. Example: a link between user u1
        // and group g1 survives only if a User node u1 and a UserGroup node g1 were both picked.
        List<User2Group> user2GroupList = orgService.getAllUser2Group();
        for (User2Group user2Group : user2GroupList) {
            User user = orgService.getUserByOid(user2Group.getLeftOid());
            Group group = orgService.getGroupByOid(user2Group.getRightOid());
            if (user != null && group != null) {
                if (userNameList.contains(user.getName()) && groupNameList.contains(group.getName())) {
                    if (user2Group != null) {
                        res.add(user2Group);
                    }
                }
            }
        }

        return res;
    }
}
