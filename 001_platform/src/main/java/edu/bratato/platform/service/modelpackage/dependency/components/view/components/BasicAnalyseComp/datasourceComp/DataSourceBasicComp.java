/*
 * Finds data-source references in a configuration map. The value under "dataSourceName", cut at
 * its first "&", is looked up by name through the DAO. Every data source returned becomes a
 * "DataSource" dependency keyed by its oid rather than its name. Failures on the entry are printed
 * and swallowed, so the method still returns whatever was collected.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view.components.BasicAnalyseComp.datasourceComp;

import edu.bratato.platform.dao.modeler.IMetaDataSourceDao;
import edu.bratato.platform.domain.modeler.MetaDataSourceDO;
import edu.bratato.platform.service.modeler.MetaModelService;
import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;
import edu.bratato.platform.service.modelpackage.dependency.components.view.components.BasicAnalyseComp.BasicComp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataSourceBasicComp implements BasicComp {
    private List<String> dataSourceKeyWords = new ArrayList<String>(Arrays.asList("dataSourceName"));
    @Autowired
    MetaModelService metaModelService;
    @Autowired
    IMetaDataSourceDao metaDataSourceDao;

    @Override
    public Set<DependencyItem> analyseMap(Map<String, Object> map) {
        Set<DependencyItem> res = new HashSet<>();
        for (String key : map.keySet()) {
            Object object = map.get(key);
            if (dataSourceKeyWords.contains(key)) {
                try {
                    // The lookup is by name but the item key is the oid, so several data sources
                    // sharing one name each yield their own item. An empty result adds none.
                    String dataSourceName = object.toString().split("&")[0];
                    List<MetaDataSourceDO> metaDataSourceDOList = metaDataSourceDao.getMetaDataSourcesByName(dataSourceName);
                    for (MetaDataSourceDO metaDataSourceDO : metaDataSourceDOList) {
                        DependencyItem item = new DependencyItem();
                        item.setKey(metaDataSourceDO.getOid());
                        item.setType("DataSource");
                        res.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }
}
