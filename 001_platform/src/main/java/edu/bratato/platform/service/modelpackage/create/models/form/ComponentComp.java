/*
 * Builds the component part of a model package from the nodes the user picked. It finds the
 * ComponentGroup category under the viewModel category. For each group under that category it
 * loads the group by name and keeps those of the group's components whose view oid matches one of
 * the group's picked child nodes. The result is one CompGroupTree per picked group, in the order
 * of the picked nodes. Following the FormComponent contract, it reports order 5 and the name
 * ComponentView.
 */
package edu.bratato.platform.service.modelpackage.create.models.form;

import edu.bratato.platform.domain.modeler.ComponentGroupDO;
import edu.bratato.platform.service.modeler.ComponentService;
import edu.bratato.platform.service.modeler.CustomViewService;
import edu.bratato.platform.service.modeler.bo.ComponentBO;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.form.datastruct.CompGroupTree;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/*
自定义组件OB
 */
@Component
public class ComponentComp implements FormComponent {

    @Autowired
    ComponentService componentService;

    @Autowired
    CustomViewService customViewService;

    private static String ComponentClassName = "Component";


    @Override
    public int getOrder() {
        return 5;
    }

    @Override
    public String getName() {
        return "ComponentView";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        ShowUpItem showUpItem = getMyShowUpItem(pickedNodes);
        // With no ComponentGroup category picked, an empty list is returned rather than null.
        if(showUpItem == null)
            return new LinkedList<CompGroupTree>();
        List<CompGroupTree> compGroupTreeList = new LinkedList<>();
        //处理组件组-组件-视图的逻辑
        for(ShowUpItem item:showUpItem.getChildren()) {
            CompGroupTree compGroupTree = new CompGroupTree();
            // The picked node's keyInType is used as the group name for the lookup.
            ComponentGroupDO componentGroupDO = componentService.getCompGroupByName(item.getKeyInType());
            compGroupTree.setComponentGroupDO(componentGroupDO);
            // Stays empty if loading the group's components throws, so the group is still added to
            // the result with no components.
            List<ComponentBO> components = Collections.EMPTY_LIST;
            try{
                components = componentService.getComponentsByGroupId(componentGroupDO.getOid(),true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For each picked child, at most one component is added: the first whose view oid
            // equals the child's key. Example: a group with components on views A, B and C, with B
            // and C picked, yields a tree holding those two components in child order.
            for(ShowUpItem child:item.getChildren()) {
                String viewOid = child.getKeyInType();

                for(ComponentBO componentBO: components) {
                    if(componentBO.getMetaViewBO().getOid().equals(viewOid)) {
                        compGroupTree.getComponentBOList().add(componentBO);
                        break;
                    }

                }

            }
            compGroupTreeList.add(compGroupTree);
        }
        return compGroupTreeList;

    }

    /**
     * Searches only two levels: a top-level picked Category node keyed viewModel, then that node's
     * direct children for a Category keyed ComponentGroup. The first match wins, and null means
     * none was picked.
     */
    ShowUpItem getMyShowUpItem(List<ShowUpItem> pickedNodes) {
        for(ShowUpItem item:pickedNodes) {
            if("Category".equals(item.getType()) && "viewModel".equals(item.getKeyInType())) {
                for(ShowUpItem child:item.getChildren()) {
                    if("Category".equals(child.getType()) && "ComponentGroup".equals(child.getKeyInType())) {
                        return child;

                    }
                }
            }
        }
        return null;
    }
}
