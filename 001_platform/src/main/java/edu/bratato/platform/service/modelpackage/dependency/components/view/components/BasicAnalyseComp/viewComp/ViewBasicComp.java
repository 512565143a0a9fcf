/*
 * Turns view references in a configuration map into "CustomView" dependencies keyed as
 * "class:view". A "viewName" value is paired with the targetClass and bindTargetClass entries of
 * the same map. A "browseForm" value is paired with those two and also with refClass. Each
 * non-empty class entry yields its own item, so one view name can produce two or three keys.
 * Without any of these class entries, the view contributes nothing.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view.components.BasicAnalyseComp.viewComp;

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
public class ViewBasicComp implements BasicComp {
    private List<String> viewKeyWords = new ArrayList<String>(Arrays.asList("viewName", "browseForm"));

    @Override
    public Set<DependencyItem> analyseMap(Map<String, Object> map) {
        Set<DependencyItem> res = new HashSet<>();
        for (String key : map.keySet()) {
            Object object = map.get(key);
            if (viewKeyWords.contains(key)) {
                if (key.equals("viewName")) {
                    // containsKey alone would let an empty-string class through. The explicit ""
                    // check is what keeps keys like ":detail" out.
                    if (map.containsKey("targetClass") && !"".equals(map.get("targetClass").toString())) {
                        DependencyItem item = new DependencyItem();
                        // targetClass is used whole, with no "&" cut, unlike bindTargetClass and
                        // refClass.
                        item.setKey(map.get("targetClass").toString() + ":" + object.toString());
                        item.setType("CustomView");
                        res.add(item);
                    }
                    if (map.containsKey("bindTargetClass") && !"".equals(map.get("bindTargetClass").toString())) {
                        DependencyItem item = new DependencyItem();
                        // Only the class part before "&" is kept. For example, bindTargetClass
                        // "Order&x" with viewName "detail" gives "Order:detail".
                        item.setKey(map.get("bindTargetClass").toString().split("&")[0] + ":" + object.toString());
                        item.setType("CustomView");
                        res.add(item);
                    }
                }
                // This is checked independently of viewName. A browseForm value serves as the view
                // name for up to three class entries.
                if (key.equals("browseForm")) {
                    // browseForm 带有 refClass 时，同时记录 refClass 下的该视图
                    if (map.containsKey("refClass") && !"".equals(map.get("refClass").toString())) {
                        DependencyItem item = new DependencyItem();
                        item.setKey(map.get("refClass").toString().split("&")[0] + ":" + object.toString());
                        item.setType("CustomView");
                        res.add(item);
                    }
                    if (map.containsKey("targetClass") && !"".equals(map.get("targetClass").toString())) {
                        DependencyItem item = new DependencyItem();
                        item.setKey(map.get("targetClass").toString() + ":" + object.toString());
                        item.setType("CustomView");
                        res.add(item);
                    }
                    if (map.containsKey("bindTargetClass") && !"".equals(map.get("bindTargetClass").toString())) {
                        DependencyItem item = new DependencyItem();
                        item.setKey(map.get("bindTargetClass").toString().split("&")[0] + ":" + object.toString());
                        item.setType("CustomView");
                        res.add(item);
                    }
                }
            }
        }
        return res;
    }
}
