/*
 * Releases the entity model section, reporting release order 2. DataCC parts arrive by injection
 * and are sorted once by their order. On release the section data becomes an insertion-ordered
 * map, and each part is handed the value under its own name, in sorted order.
 */
package edu.bratato.platform.service.modelpackage.release.model;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.model.data.DataCC;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 实体模型发布
 */
@Component
public class DataReleaserSub implements SubModelReleaser {

    private List<DataCC>dataCCList;

    public DataReleaserSub(List<DataCC> dataCCList) {
        // The in-place sort fixes the sequence used by every release. Ties keep their injected
        // order because Collections.sort is stable.
        Collections.sort(dataCCList,Comparator.comparing(DataCC::getOrder));
        this.dataCCList = dataCCList;
    }

    @Override
    public int getOrder() {
        return 2;
    }

    @Override
    public String getName() {
        return "dataModel";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        Map<String, Object> dataModel = PackageConfig.getYamlMapper().convertValue(data, LinkedHashMap.class);

        for (DataCC c : dataCCList) {
            // A part whose name is absent from the section map is called with null data.
            c.releaseModels(releaseParam,dataModel.get(c.getName()));
        }
    }


}
