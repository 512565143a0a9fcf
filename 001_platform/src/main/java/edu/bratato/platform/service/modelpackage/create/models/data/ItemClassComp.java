/*
 * Exports each picked item class along with its class-to-attribute links. Nodes of type
 * ItemOnlyClass are flattened from the picked tree, and each class is loaded with its custom
 * attributes. For every attribute, the class-to-attribute record for that class and attribute name
 * is fetched. The links go into an ItemClassAndAttrs, and the class itself is stored there after
 * its attribute list is cleared.
 */
package edu.bratato.platform.service.modelpackage.create.models.data;

import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.data.datastruct.ItemClassAndAttrs;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ItemClassComp implements DataComponent {
    @Autowired
    MetaModelService metaModelService;

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public String getName() {
        return "metaItemClass";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        List<ShowUpItem> itemList = ModelFileCreator.getFlattenNodes(pickedNodes, showUpItem1 ->
                "ItemOnlyClass".equals(showUpItem1.getType())
        );

        List<ItemClassAndAttrs> res = new LinkedList<>();
        for (ShowUpItem showUpItem : itemList) {
            MetaClassBO metaClassBO = metaModelService.getClassOnlyWithCustomAttrByName(showUpItem.getKeyInType());

            if (metaClassBO != null) {
                ItemClassAndAttrs itemClassAndAttrs = new ItemClassAndAttrs();
                for (MetaAttributeBO metaAttributeBO : metaClassBO.getAttributes()) {
                    // Produces one link per attribute, in the class's attribute order; each lookup
                    // result is appended as returned, so a class with three attributes yields
                    // three entries.
                    ClassToAttributeDO classToAttributeDO = metaModelService.getClassToAttributeDO(metaClassBO.getClassName(),
                            metaAttributeBO.getAttributeName());
                    itemClassAndAttrs.getAttributes().add(classToAttributeDO);
                }

                // Cleared after the loop because the loop reads these attributes; clearing first
                // would yield no links.
                metaClassBO.setAttributes(null);
                itemClassAndAttrs.setMetaClassBO(metaClassBO);

                res.add(itemClassAndAttrs);
            }
        }
        return res;
    }
}
