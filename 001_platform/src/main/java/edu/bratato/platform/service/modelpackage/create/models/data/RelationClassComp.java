/*
 * Exports each picked relation class with its class-to-attribute links, in the same way the item
 * class component does for item classes. It flattens the picked nodes to type RelationOnlyClass
 * and loads each relation with its custom attributes. It then fetches the link record for the
 * relation's class name and each attribute name. The links and the relation are wrapped together
 * in a RelationClassAndAttrs.
 */
package edu.bratato.platform.service.modelpackage.create.models.data;

import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.create.models.data.datastruct.RelationClassAndAttrs;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RelationClassComp implements DataComponent {

    @Autowired
    MetaModelService metaModelService;

    @Override
    public int getOrder() {
        return 3;
    }

    @Override
    public String getName() {
        return "metaRelationClass";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        List<ShowUpItem> itemList = ModelFileCreator.getFlattenNodes(pickedNodes, showUpItem1 ->
                        "RelationOnlyClass".equals(showUpItem1.getType())
        );

        List<RelationClassAndAttrs> res = new LinkedList<>();
        for (ShowUpItem showUpItem : itemList) {
                // Names that resolve to no relation are skipped and produce no entry.
                MetaRelationBO metaRelationBO = metaModelService.getRelationOnlyWithCustomAttrByName(showUpItem.getKeyInType());

                if (metaRelationBO != null) {
                    RelationClassAndAttrs relationClassAndAttrs = new RelationClassAndAttrs();

                    for (MetaAttributeBO metaAttributeBO : metaRelationBO.getAttributes()) {
                        // Links are keyed by the relation's class name, using the same lookup as
                        // for item classes.
                        ClassToAttributeDO classToAttributeDO = metaModelService.getClassToAttributeDO(metaRelationBO.getClassName(), metaAttributeBO.getAttributeName());
                        relationClassAndAttrs.getAttributes().add(classToAttributeDO);
                    }

                    // Cleared only after the loop has read the attributes, so the links are built
                    // first and the stored relation carries no attribute list.
                    metaRelationBO.setAttributes(null);
                    relationClassAndAttrs.setMetaRelationBO(metaRelationBO);

                    res.add(relationClassAndAttrs);
                }
        }
        return res;
    }
}
