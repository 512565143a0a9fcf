/*
 * Builds one category node for external data connections, with one child for each data source that
 * the meta model service returns. Each child is keyed by the source's oid and titled with its
 * name.
 */
package edu.bratato.platform.service.modelpackage.showup.components.data;

import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modelpackage.showup.ShowUpItem;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataSrc implements DataComponent {

    @Autowired
    MetaModelService metaModelService;

    @Override
    public int getOrder() {
        // Fixed rank 4; the other data components here return 1 to 3.
        return 4;
    }

    @Override
    public ShowUpItem getOneItem() {
        ShowUpItem dataSourceItem = new ShowUpItem();//外部数据来源连接

        dataSourceItem.setKeyInType("dataSource");

        dataSourceItem.setTitle("外部数据连接");
        dataSourceItem.setType("Category");

        // The false argument goes to the service unchanged. The loop needs a non-null list, and an
        // empty list leaves the category with no children.
        List<MetaDataSourceDO> dataSourceDOList = metaModelService.getAllDataSources(false);
        for(MetaDataSourceDO metaDataSourceDO:dataSourceDOList){
            ShowUpItem temp = new ShowUpItem();
            // Children are keyed by oid, unlike the class-based components, which key by class
            // name.
            temp.setKeyInType(metaDataSourceDO.getOid());
            temp.setTitle(metaDataSourceDO.getDataSourceName());
            temp.setType("DataSource");
            dataSourceItem.getChildren().add(temp);
        }
        return dataSourceItem;
    }
}
