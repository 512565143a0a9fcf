/*
 * Collects the attribute records used by the picked item and relation classes of a package,
 * keeping one entry per attribute name. It flattens the picked nodes down to those two class types
 * and loads each class with its custom attributes. Each attribute is then resolved to its stored
 * record, in insertion order.
 */
package edu.bratato.platform.service.modelpackage.create.models.data;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttributeComp implements DataComponent {
    @Autowired
    MetaModelService metaModelService;

    @Override
    public int getOrder() {
        // Position of this component among the data components; the shown components use the
        // values 1 to 6.
        return 1;
    }

    @Override
    public String getName() {
        return "metaAttribute";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        // Item and relation classes both count here, so attributes from either kind of class land
        // in one list.
        List<ShowUpItem> itemList = ModelFileCreator.getFlattenNodes(pickedNodes, showUpItem1 ->
                "ItemOnlyClass".equals(showUpItem1.getType()) ||
                        "RelationOnlyClass".equals(showUpItem1.getType())
        );

        // Deduplicates by the record's name: if two classes both use an attribute named code, only
        // the first record found is kept.
        Set<String> attrNames = new HashSet<>();
        List<MetaAttributeDO> res = new LinkedList<>();
        for (ShowUpItem showUpItem : itemList) {
            MetaClassBO metaClassBO = metaModelService.getClassOnlyWithCustomAttrByName(showUpItem.getKeyInType());
            // A node whose class does not resolve is skipped, since reading its attributes would
            // throw on null.
            if (metaClassBO == null) {
                continue;
            }
            List<MetaAttributeBO> attributeBOList = metaClassBO.getAttributes();
            for (MetaAttributeBO metaAttributeBO : attributeBOList) {
                MetaAttributeDO metaAttributeDO = metaModelService.getMetaAttributeEn(metaAttributeBO.getAttributeName());
                // Attributes with no stored record are dropped without notice.
                if (metaAttributeDO != null && !attrNames.contains(metaAttributeDO.getAttributeName())) {
                    attrNames.add(metaAttributeDO.getAttributeName());
                    res.add(metaAttributeDO);
                }
            }
        }
        return res;
    }
}
