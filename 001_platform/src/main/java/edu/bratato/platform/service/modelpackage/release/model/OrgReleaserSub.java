/*
 * Releases the organizational model section, reporting release order 1, the lowest value any
 * releaser here returns. The injected OrgCC parts are sorted by order at construction. Each call
 * turns the section into an ordered map and passes each part the value stored under its name.
 */
package edu.bratato.platform.service.modelpackage.release.model;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.model.org.OrgCC;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 组织模型发布
 */
@Component
public class OrgReleaserSub implements SubModelReleaser {

    private List<OrgCC>orgCCList;

    public OrgReleaserSub(List<OrgCC> orgCCList) {
        // Sorting in place at construction sets the release sequence of the parts, and ties keep
        // their injected order.
        Collections.sort(orgCCList,Comparator.comparing(OrgCC::getOrder));
        this.orgCCList = orgCCList;
    }

    @Override
    public int getOrder() {
        return 1;
    }

    @Override
    public String getName() {
        return "organizationalModel";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) {

        Map<String, Object> organizationalModel = PackageConfig.getYamlMapper().convertValue(data, LinkedHashMap.class);

        for (OrgCC c : orgCCList) {
            // When the section has no entry for a part's name, that part receives null.
            c.releaseModels(releaseParam,organizationalModel.get(c.getName()));
        }
    }

}
