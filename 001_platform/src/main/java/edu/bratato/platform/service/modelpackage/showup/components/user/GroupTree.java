/*
 * Builds the user group category as a tree. It fetches the root groups, asks the org service for
 * the full subtree of each root, and then converts those GroupNode trees recursively into nested
 * show-up items. Each group becomes an item keyed by group name, titled 'name : displayName' and
 * typed UserGroup, with its subgroups as children.
 */
package edu.bratato.platform.service.modelpackage.showup.components.user;

import edu.bratato.platform.domain.itemclass.org.Group;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.org.OrgService;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.org.bo.GroupNode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 返回用户组树
 */
@Component
public class GroupTree implements UserComponent {

    @Autowired
    OrgService orgService;

    @Override
    public int getOrder() {
        // Rank 2, after the Users component's 1.
        return 2;
    }

    @Override
    public ShowUpItem getOneItem(Environment env) {
        ShowUpItem groupShowUpItem=new ShowUpItem();
        groupShowUpItem.setKeyInType("group");
        groupShowUpItem.setTitle("用户组");
        groupShowUpItem.setType("Category");
        List<Group> rootGroups = orgService.getRootGroups();
        List<GroupNode> groupTrees = new ArrayList<>();
        for (Group rootGroup : rootGroups) {
            // One tree lookup per root, so n roots cost n + 1 service calls in all.
            groupTrees.add(orgService.getGroupTreeByRoot(rootGroup.getOid()));
        }
        List<ShowUpItem> showUpItemList = fromGroupTrees(groupTrees);
        groupShowUpItem.getChildren().addAll(showUpItemList);
        return groupShowUpItem;
    }

    /**
     * Depth-first conversion: each node's subgroups are converted by a recursive call before the
     * node is added, so the output keeps the input tree's shape and order. A null list yields an
     * empty list, which ends the recursion at nodes whose children list is null.
     */
    List<ShowUpItem> fromGroupTrees(List<GroupNode> groupTrees){
        List<ShowUpItem> showUpItemList=new ArrayList<>();
        if(groupTrees!=null){
            for(GroupNode groupNode:groupTrees){
                ShowUpItem showUpItem=new ShowUpItem();
                showUpItem.setKeyInType(groupNode.getGroup().getName());
                showUpItem.setTitle(groupNode.getGroup().getName()+" : "+groupNode.getGroup().getDisplayName());
                showUpItem.setType("UserGroup");
                List<ShowUpItem> groupChildren = fromGroupTrees(groupNode.getChildrenGroups());
                showUpItem.getChildren().addAll(groupChildren);
                showUpItemList.add(showUpItem);
            }
        }
        return showUpItemList;
    }
}
