/*
 * Dependency analyser for "addin_WatchMessage" elements. It converts the element's properties, and
 * then the nested scriptListener block, into maps. When the listener has a path, it reports that
 * path as a dependency. The basic analysers are also requested, and the JSONObject variant reports
 * nothing.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view.components.ElementAnalyseComp;

import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;
import edu.bratato.platform.service.modelpackage.dependency.components.view.components.ElementAnalysable;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.sf.json.JSONObject;

import org.springframework.stereotype.Component;

@Component
public class AddinWatchMessageAnalyser implements ElementAnalysable {
    @Override
    public Boolean useBasicAnalyser() {
        return true;
    }

    @Override
    public String getElementType() {
        return "addin_WatchMessage";
    }

    @Override
    public Set<DependencyItem> analyseElementSelf(Map<String, Object> elementSelf) {
        Set<DependencyItem> res = new HashSet<>();

        Map<String, Object> properties = PackageConfig.getYamlMapper().convertValue(elementSelf.get("properties"), LinkedHashMap.class);
        if(properties.containsKey("scriptListener") && properties.get("scriptListener")!=null){
            // After the first conversion the nested value is typed only as Object. It is converted
            // to a map here before its keys are read.
            Map<String, Object> scriptListener = PackageConfig.getYamlMapper().convertValue(properties.get("scriptListener"), LinkedHashMap.class);
            // A missing path fails this test, and so does an empty one. A null path fails this
            // test as well.
            if(scriptListener.containsKey("path") && scriptListener.get("path") != null && !Objects.equals("", scriptListener.get("path"))){
                // The same path is reported twice, once typed "Opr" and once "GlobalFunction".
                // Both items share one key and differ only in type.
                DependencyItem item = new DependencyItem();
                item.setKey(scriptListener.get("path").toString());
                item.setType("Opr");
                res.add(item);

                DependencyItem tempItem = new DependencyItem();
                tempItem.setKey(scriptListener.get("path").toString());
                tempItem.setType("GlobalFunction");
                res.add(tempItem);
            }
        }
        return res;
    }

    @Override
    public Set<DependencyItem> analyseElementSelf1(JSONObject elementSelf) {
        return Collections.emptySet();
    }
}
