/*
 * Exports the picked external classes as bare class records. It flattens the picked nodes down to
 * type ExternalItemOnlyClass and loads each class by name from the meta model service. It returns
 * the classes it finds, each with its attribute list removed.
 */
package edu.bratato.platform.service.modelpackage.create.models.data;

import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExternalClassComp implements DataComponent {
    @Autowired
    MetaModelService metaModelService;

    @Override
    public int getOrder() {
        return 5;
    }

    @Override
    public String getName() {
        return "ExternalClass";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        List<ShowUpItem> itemList = ModelFileCreator.getFlattenNodes(pickedNodes, showUpItem1 ->
                "ExternalItemOnlyClass".equals(showUpItem1.getType())
        );

        List<MetaClassBO> res = new LinkedList<>();
        for (ShowUpItem showUpItem : itemList) {
            // Uses a different lookup than the item and relation components; the attributes it
            // returns are discarded below.
            MetaClassBO metaClassBO = metaModelService.getMetaClassByName(showUpItem.getKeyInType());
            if (metaClassBO != null) {
                // Clears the attributes on the returned object itself, so the exported class
                // carries none; names that do not resolve are skipped.
                metaClassBO.setAttributes(null);
                res.add(metaClassBO);
            }
        }
        return res;
    }
}
