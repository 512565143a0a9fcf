/*
 * Exports the data source records referenced by the picked package nodes. Nodes of type DataSource
 * are flattened out of the picked tree, and each node's key is used as an oid to load the record
 * from the meta model service.
 */
package edu.bratato.platform.service.modelpackage.create.models.data;

import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modelpackage.create.ModelFileCreator;
import edu.bratato.platform.service.modelpackage.create.datastruct.PackageParam;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataSourceComp implements DataComponent {
    @Autowired
    MetaModelService metaModelService;

    @Override
    public int getOrder() {
        // Fourth among the shown components, after attributes, item classes and relation classes.
        return 4;
    }

    @Override
    public String getName() {
        return "metaDataSource";
    }

    @Override
    public Object getModels(PackageParam packageParam) {
        List<ShowUpItem> pickedNodes = ModelFileCreator.getPickedNodes(packageParam.getWholeNodes());
        List<ShowUpItem> itemList = ModelFileCreator.getFlattenNodes(pickedNodes, showUpItem1 ->
                "DataSource".equals(showUpItem1.getType())
        );

        List<MetaDataSourceDO> res = new LinkedList<>();
        for (ShowUpItem showUpItem : itemList) {
            MetaDataSourceDO metaDataSourceDO = metaModelService.getDataSourceByOid(showUpItem.getKeyInType());
            // Keys with no matching data source are left out, so the result can be shorter than
            // the node list.
            if (metaDataSourceDO != null) {
                res.add(metaDataSourceDO);
            }
        }
        return res;
    }
}
