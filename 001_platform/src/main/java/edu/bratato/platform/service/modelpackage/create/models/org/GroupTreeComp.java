/*
 * Builds the "group" org model. getMyShowUpItem finds the picked Category node keyed "group" under
 * the Category "orgModel". getGroupTree turns each of that node's children into a GroupTree
 * recursively, looking each group up by name through OrgService. getModels returns the resulting
 * list.
 */
package edu.bratato.platform.service.modelpackage.create.models.org;

import edu.bratato.platform.domain.itemclass.org.Group;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.org.datastruct.GroupTree;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;
import edu.bratato.platform.service.org.OrgService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupTreeComp implements OrgComponent {
    @Autowired
    OrgService orgService;

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public String getName() {
        return "group";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> wholeNodes = packageParam.getWholeNodes();
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(wholeNodes);
        ShowUpItem showUpItem = getMyShowUpItem(pickedNodes);
        // No matching category yields an empty LinkedList instead of null, so the result can be
        // iterated either way.
        if (showUpItem == null) {
            return new LinkedList<>();
        }
        List<GroupTree> groupTreeList = new ArrayList<>();
        for (ShowUpItem item : showUpItem.getChildren()) {
            groupTreeList.add(getGroupTree(item));
        }
        return groupTreeList;
    }

    /**
     * Checks only top-level nodes and their direct children, and returns the first match; a
     * "group" category nested deeper is not found.
     */
    ShowUpItem getMyShowUpItem(List<ShowUpItem> showUpItemList) {
        for (ShowUpItem item : showUpItemList) {
            if ("Category".equals(item.getType()) && "orgModel".equals(item.getKeyInType())) {
                for (ShowUpItem child : item.getChildren()) {
                    if ("Category".equals(child.getType()) && "group".equals(child.getKeyInType())) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Mirrors the ShowUpItem nesting: a node with two children yields a GroupTree holding two
     * child GroupTrees, each built the same way. self is set to whatever getGroupByName returns
     * for the node key.
     */
    GroupTree getGroupTree(ShowUpItem showUpItem) {
        GroupTree groupTree = new GroupTree();
        Group group = orgService.getGroupByName(showUpItem.getKeyInType());
        groupTree.setSelf(group);
        for (ShowUpItem child : showUpItem.getChildren()) {
            groupTree.getChildren().add(getGroupTree(child));
        }
        return groupTree;
    }

}
