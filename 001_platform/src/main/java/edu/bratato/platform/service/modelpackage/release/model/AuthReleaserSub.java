/*
 * Releases the authentication model section, reporting release order 5. The injected AuthCC parts
 * are sorted once by their order. Each release converts the section into an ordered map and passes
 * every part the entry keyed by that part's name.
 */
package edu.bratato.platform.service.modelpackage.release.model;

import edu.bratato.platform.service.modelpackage.release.datastruct.ReleaseParam;
import edu.bratato.platform.service.modelpackage.release.model.auth.AuthCC;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 认证服务模型
 */
@Component
public class AuthReleaserSub implements SubModelReleaser {

    private List<AuthCC>authCCList;

    @Autowired
    public AuthReleaserSub(List<AuthCC> authCCList) {
        // Sorting happens once, at construction. Every later release walks the parts in this
        // order, and equal orders keep their injected sequence.
        Collections.sort(authCCList,Comparator.comparing(AuthCC::getOrder));
        this.authCCList = authCCList;
    }

    @Override
    public int getOrder() {
        return 5;
    }

    @Override
    public String getName() {
        return "authModel";
    }

    @Override
    public void releaseModels(ReleaseParam releaseParam, Object data) throws Exception {

        Map<String, Object> authModel = PackageConfig.getYamlMapper().convertValue(data, LinkedHashMap.class);
        for(AuthCC c : authCCList) {
            // Parts run one after another, and the method declares Exception, so an exception
            // thrown by one part ends the loop before the remaining parts run.
            c.releaseModels(releaseParam,authModel.get(c.getName()));
        }
    }



}
