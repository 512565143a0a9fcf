package edu.bratato.platform.service.modelpackage.dependency.components.view.components;

import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;
import edu.bratato.platform.service.modelpackage.dependency.components.view.components.BasicAnalyseComp.BasicComp;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring injects every BasicComp bean into the list, and each map found at any depth is passed to
 * all of them.
 */
@Component
public class BasicAnalyser {
    @Autowired
    List<BasicComp> basicCompList;

    /**
     * Entry point for an element's own map. It behaves exactly like analyseMap.
     */
    public Set<DependencyItem> analyseElementSelfMap(Map<String,Object> elementSelf){
        return analyseMap(elementSelf);
    }

    /**递归分析嵌套的Map与List，对每个Map调用所有BasicComp
     */
    public Set<DependencyItem> analyseMap(Object value){
        // LinkedHashSet keeps items in the order they are found. A map's own items come before its
        // children's items.
        Set<DependencyItem> res = new LinkedHashSet<>();
        if(value instanceof Map){
            // Converting to a LinkedHashMap gives each BasicComp a String-keyed map that keeps the
            // original key order.
            Map<String,Object> map = (Map)PackageConfig.getYamlMapper().convertValue(value, LinkedHashMap.class);
            for(BasicComp basicComp : basicCompList){
                Set<DependencyItem> subRes = basicComp.analyseMap(map);
                res.addAll(subRes);
            }
            // Each value is visited recursively. Strings, numbers and null return an empty set.
            for(String key : map.keySet()){
                Set<DependencyItem> subRes = analyseMap(map.get(key));
                res.addAll(subRes);
            }
        }else if(value instanceof List){
            List<Object> list = (List)PackageConfig.getYamlMapper().convertValue(value, LinkedList.class);
            for(Object ele : list){
                Set<DependencyItem> subRes = analyseMap(ele);
                res.addAll(subRes);
            }
        }
        return res;
    }
}
