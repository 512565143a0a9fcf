/*
 * Scans only the top-level keys of one map. Each key in its path keyword list adds two items with
 * the value's text as key: one of type Opr and one of type GlobalFunction. Nested maps and lists
 * are not visited here; BasicAnalyser walks the tree and calls this component on each map it
 * reaches.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view.components.BasicAnalyseComp.OprComp;

import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;
import edu.bratato.platform.service.modelpackage.dependency.components.view.components.BasicAnalyseComp.BasicComp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class OprBasicComp implements BasicComp {
    /**
     * Unlike BasicAnalyser's net.sf.json keyword list, this one also contains opr_sys_path.
     */
    private List<String> oprKeyWords = new ArrayList<>(Arrays.asList("opr_path","init_opr_path",
            "opr_sys_path","sgclk_path","dbclk_path"));
    @Override
    public Set<DependencyItem> analyseMap(Map<String, Object> map) {
        Set<DependencyItem> res = new HashSet<>();
        for(String key : map.keySet()){
            Object object = map.get(key);
            // Only the key name decides the match, so any value under a listed key is recorded,
            // and a number turns into its text form.
            if(oprKeyWords.contains(key)){//处理流程路径
                DependencyItem item = new DependencyItem();
                item.setKey(object.toString());
                item.setType("Opr");
                res.add(item);
                DependencyItem item1 = new DependencyItem();
                item1.setKey(object.toString());
                item1.setType("GlobalFunction");
                res.add(item1);
            }
        }
        return res;
    }
}
