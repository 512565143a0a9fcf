/*
 * Releases the functional model section, reporting release order 4. The constructor sorts the
 * injected AppCC parts by their own order. releaseModels converts the section data into an
 * insertion-ordered map and gives each part, in that sorted order, the value stored under the
 * part's name.
 */
package edu.bratato.platform.service.modelpackage.release.model;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.model.app.AppCC;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 应用模型发布
 */
@Component
public class AppReleaserSub implements SubModelReleaser {

    private List<AppCC>appCCList;

    public AppReleaserSub(List<AppCC> appCCList) {
        // Sorts the injected list in place, which fixes the order in which parts are released.
        // Collections.sort is stable, so parts with equal order keep their injected order.
        Collections.sort(appCCList,Comparator.comparing(AppCC::getOrder));
        this.appCCList = appCCList;
    }

    @Override
    public int getOrder() {
        return 4;
    }

    @Override
    public String getName() {
        return "functionalModel";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {
        Map<String, Object> functionalModel = PackageConfig.getYamlMapper().convertValue(data, LinkedHashMap.class);

        for (AppCC c : appCCList) {
            // A part whose name has no key in the section map receives null as its data.
            c.releaseModels(releaseParam,functionalModel.get(c.getName()));
        }
    }



}
