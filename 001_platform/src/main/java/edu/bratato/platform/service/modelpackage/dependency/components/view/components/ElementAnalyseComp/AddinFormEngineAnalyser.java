/*
 * Dependency analyser for "addin_FormEngine" elements. It reads the element's "properties" block
 * and, when a componentOid is set, reports it as a "ComponentView" dependency. It still asks for
 * the basic analysers to run as well. The JSONObject variant reports nothing.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view.components.ElementAnalyseComp;

import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;
import edu.bratato.platform.service.modelpackage.dependency.components.view.components.ElementAnalysable;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.springframework.stereotype.Component;

@Component
public class AddinFormEngineAnalyser implements ElementAnalysable {
    @Override
    public Boolean useBasicAnalyser() {
        return true;
    }

    @Override
    public String getElementType() {
        return "addin_FormEngine";
    }

    @Override
    public Set<DependencyItem> analyseElementSelf(Map<String, Object> elementSelf) {
        Set<DependencyItem> res = new HashSet<>();

        // The raw properties value is converted into a LinkedHashMap through the YAML mapper so
        // its keys can be read by name.
        Map<String, Object> properties = PackageConfig.getYamlMapper().convertValue(elementSelf.get("properties"), LinkedHashMap.class);

        // Only a String "" counts as empty here. A non-string value is accepted and keyed by its
        // toString().
        if(properties.containsKey("componentOid") && properties.get("componentOid")!=null && !properties.get("componentOid").equals("")){
            String componentOid = properties.get("componentOid").toString();
            DependencyItem item = new DependencyItem();
            item.setKey(componentOid);
            item.setType("ComponentView");
            res.add(item);
        }

        return res;
    }

    @Override
    public Set<DependencyItem> analyseElementSelf1(JSONObject elementSelf) {
        return Collections.emptySet();
    }
}
