/*
 * Expands a checked tree of ShowUpItem nodes to everything those items depend on, then writes the
 * result back as check marks. analyse prunes the tree to a checked copy and collects its checked
 * non-Category nodes as DependencyItems. It grows that set through the Analysable registered for
 * each type until a round finds nothing new. Finally it marks each non-Category node of the
 * original tree checked by set membership.
 */
package edu.bratato.platform.service.modelpackage.dependency;

import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DependencyManager {
    /**
     * One analyser per type; if two report the same type, the later one in the injected list
     * replaces the earlier.
     */
    private final Map<String, Analysable> type2analyzer = new HashMap<>();

    @Autowired
    public DependencyManager(List<Analysable> analysables) {
        for (int i = 0; i < analysables.size(); i++) {
            type2analyzer.put(analysables.get(i).getType(), analysables.get(i));
        }
    }

    public List<ShowUpItem> analyse(List<ShowUpItem> wholeNodes) {
        List<ShowUpItem> pickedNodes = getPickedNodes(wholeNodes);
        Set<DependencyItem> wholeItemList = dependency(pickedNodes);
        List<ShowUpItem> res = toShowUpData(wholeNodes, wholeItemList);
        return res;
    }

    /**
     * Builds copies, so the caller's tree is untouched here. A node is kept if it is checked or if
     * any of its children was kept. Example: orgModel > user > u1 with only u1 checked keeps all
     * three nodes, while an unchecked sibling u2 is dropped.
     */
    List<ShowUpItem> getPickedNodes(List<ShowUpItem> wholeNodes) {
        List<ShowUpItem> pickedNodes = new ArrayList<>();
        for (ShowUpItem showUpItem : wholeNodes) {
            ShowUpItem temp = new ShowUpItem();
            temp.setKeyInType(showUpItem.getKeyInType());
            temp.setTitle(showUpItem.getTitle());
            temp.setType(showUpItem.getType());
            temp.setChecked(showUpItem.getChecked());
            if (showUpItem.getChildren() != null) {
                temp.setChildren(getPickedNodes(showUpItem.getChildren()));
            }
            if ((temp.getChecked() != null && temp.getChecked() == true) || temp.getChildren().size() > 0) {
                pickedNodes.add(temp);
            }
        }
        return pickedNodes;
    }

    /**
     * Each round analyses only the items first found in the previous round, so no item is analysed
     * twice. Example: A needs B, and B needs A and C; round one adds B, round two adds only C, and
     * round three analyses C. Items whose type has no analyser are kept but not expanded.
     */
    public Set<DependencyItem> dependency(List<ShowUpItem> pickedNodes) {
        Set<DependencyItem> wholeItemList = getData(pickedNodes);
        Set<DependencyItem> newItemList = new HashSet<>(wholeItemList);

        // Expand dependencies breadth-first until no new items are found
        while (!newItemList.isEmpty()) {
            Set<DependencyItem> tempItemList = new HashSet<>();
            for (DependencyItem item : newItemList) {
                if (type2analyzer.get(item.getType()) != null) {
                    Set<DependencyItem> depList = type2analyzer.get(item.getType()).analyseDependency(item);
                    for (DependencyItem depItem : depList) {
                        if (!wholeItemList.contains(depItem)) {
                            wholeItemList.add(depItem);
                            tempItemList.add(depItem);
                        }
                    }
                }
            }
            newItemList = tempItemList;
        }
        return wholeItemList;
    }

    public Set<DependencyItem> getData(List<ShowUpItem> pickedNodes) {
        Set<DependencyItem> res = new HashSet<>();
        for (ShowUpItem showUpItem : pickedNodes) {
            // Category nodes never become items themselves, but the recursion below still walks
            // their children.
            if (!"Category".equals(showUpItem.getType())) {
                if (true == showUpItem.getChecked()) {
                    DependencyItem temp = new DependencyItem();
                    temp.setKey(showUpItem.getKeyInType());
                    temp.setType(showUpItem.getType());
                    res.add(temp);
                }
            }
            Set<DependencyItem> tempSet = getData(showUpItem.getChildren());
            res.addAll(tempSet);
        }
        return res;
    }

    /**
     * Mutates the passed tree in place and returns the same list. checked on Category nodes is
     * left as it was, so it can disagree with their children.
     */
    public List<ShowUpItem> toShowUpData(List<ShowUpItem> wholeNode,Set<DependencyItem> wholeItemList) {
        for (int i = 0; i < wholeNode.size(); i++) {
            if (!"Category".equals(wholeNode.get(i).getType())) {
                DependencyItem temp = new DependencyItem();
                temp.setType(wholeNode.get(i).getType());
                temp.setKey(wholeNode.get(i).getKeyInType());
                wholeNode.get(i).setChecked(wholeItemList.contains(temp));
            }
            if (wholeNode.get(i).getChildren() != null) {
                toShowUpData(wholeNode.get(i).getChildren(),wholeItemList);
            }
        }
        return wholeNode;
    }
}
