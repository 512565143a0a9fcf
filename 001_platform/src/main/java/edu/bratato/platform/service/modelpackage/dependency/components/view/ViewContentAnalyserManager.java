/*
 * Walks a form's V3 JSON content and collects the dependencies it refers to. Spring supplies every
 * ElementAnalysable bean, and the constructor indexes them by element type. analyseFormContent
 * parses the JSON, records the form's operation paths, then recurses through the nested
 * data.elements tree. Each element's self map goes to the analyser registered for its type, to
 * BasicAnalyser when none is registered, or to both when the registered analyser asks for it. A
 * second set of methods suffixed 1 walks the same tree over net.sf.json objects, without the
 * form-level paths.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view;

import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;
import edu.bratato.platform.service.modelpackage.dependency.components.view.components.BasicAnalyser;
import edu.bratato.platform.service.modelpackage.dependency.components.view.components.ElementAnalysable;
import edu.bratato.platform.service.modelpackage.util.PackageConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ViewContentAnalyserManager {
    @Autowired
    BasicAnalyser basicAnalyser;

    /**
     * Maps element type to its analyser; filled once in the constructor and only read after that.
     */
    private final Map<String, ElementAnalysable> type2analyzer = new HashMap<>();

    @Autowired
    public ViewContentAnalyserManager(List<ElementAnalysable> analysableList) {
        // If two analysers report the same element type, the later one in the injected list
        // replaces the earlier one.
        for (ElementAnalysable elementAnalysable : analysableList) {
            type2analyzer.put(elementAnalysable.getElementType(), elementAnalysable);
        }
    }

    /**
     * Returns the union of form-level and element-level items. Any parse or conversion failure
     * prints the stack trace and returns an empty immutable set, which discards items already
     * found.
     */
    public Set<DependencyItem> analyseFormContent(String v3content) {
        Set<DependencyItem> res = new HashSet<>();
        try {
            Map<String, Object> form = (Map<String, Object>) PackageConfig.getJsonMapper().readValue(v3content, LinkedHashMap.class);
            // analyse form
            res.addAll(analyseForm(form));
            // analyse elements
            Map<String, Object> data = PackageConfig.getYamlMapper().convertValue(form.getOrDefault(
                    "data", new LinkedHashMap<>()), LinkedHashMap.class);
            // When the form has no "data" key, the empty default map makes elements null here, and
            // analyseElements treats null as no elements.
            List<Object> elements = PackageConfig.getYamlMapper().convertValue(data.get("elements"), LinkedList.class);
            Set<DependencyItem> temp = analyseElements(elements);
            res.addAll(temp);
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return Collections.EMPTY_SET;
        }
    }

    /**
     * 表单依赖分析
     *
     * @param form 表单
     * @return
     */
    private Set<DependencyItem> analyseForm(Map<String, Object> form) {
        Set<DependencyItem> res = new HashSet<>();
        // opr path(action和init action)
        if (form.get("opr_path") != null) {
            DependencyItem item = new DependencyItem();
            item.setKey(form.get("opr_path").toString());
            item.setType("Opr");
            res.add(item);
        }
        // A form with both keys yields up to two Opr items; a key that is absent or null adds
        // nothing.
        if (form.get("init_opr_path") != null) {
            DependencyItem item = new DependencyItem();
            item.setKey(form.get("init_opr_path").toString());
            item.setType("Opr");
            res.add(item);
        }
        return res;
    }

    /**
     * 待遍历元素elements分析
     *
     * @param elements 待遍历元素elements
     * @return
     */
    public Set<DependencyItem> analyseElements(List<Object> elements) {
        // Recursion is depth-first: an element's own self map is analysed before its child
        // elements list, to any depth. A missing child list ends that branch at the null check
        // below.
        Set<DependencyItem> res = new HashSet<>();
        if (elements == null) {
            return res;
        }
        for (Object o : elements) {
            // Each element is converted to a LinkedHashMap through the YAML mapper, so its "self"
            // and "elements" entries can be read as map values.
            LinkedHashMap<String, Object> element = PackageConfig.getYamlMapper().convertValue(o, LinkedHashMap.class);
            LinkedHashMap<String, Object> elementSelf = PackageConfig.getYamlMapper().convertValue(element.get("self"),
                    LinkedHashMap.class);
            Set<DependencyItem> temp = analyseElementSelf(elementSelf);
            res.addAll(temp);
            List<Object> subElements = PackageConfig.getYamlMapper().convertValue(element.get("elements"), LinkedList.class);
            Set<DependencyItem> temp1 = analyseElements(subElements);
            res.addAll(temp1);
        }
        return res;
    }

    /**
     * 单个element分析
     *
     * @param elementSelf 单个element
     * @return
     */
    public Set<DependencyItem> analyseElementSelf(Map<String, Object> elementSelf) {
        Set<DependencyItem> res = new HashSet<>();
        // A missing elementType converts to null; unless some analyser is registered under a null
        // type, such an element goes to BasicAnalyser.
        String elementType = PackageConfig.getYamlMapper().convertValue(elementSelf.get("elementType"), String.class);
        ElementAnalysable analyser = type2analyzer.get(elementType);
        if (analyser == null) {
            Set<DependencyItem> temp = basicAnalyser.analyseElementSelfMap(elementSelf);
            res.addAll(temp);
        } else {
            // When both run, BasicAnalyser's items come first and the type-specific items are
            // merged into the same set.
            if (analyser.useBasicAnalyser()) {
                // 用基本解析器进行解析
                Set<DependencyItem> temp = basicAnalyser.analyseElementSelfMap(elementSelf);
                res.addAll(temp);
            }
            Set<DependencyItem> temp = analyser.analyseElementSelf(elementSelf);
            res.addAll(temp);
        }
        return res;
    }

    public Set<DependencyItem> analyseFormContent1(String v3content) {
        Set<DependencyItem> res = new HashSet<>();

        try {
            Map<String, Object> form1 = PackageConfig.getYamlMapper().convertValue(v3content, LinkedHashMap.class);
            form1.entrySet();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlike analyseFormContent, nothing from here on is caught, and the form-level opr paths
        // are not collected; only the element tree is walked.
        JSONObject form = JSONObject.fromObject(v3content);

        // analyse elements
        JSONObject data = form.getJSONObject("data");
        JSONArray elements = data.getJSONArray("elements");
        Set<DependencyItem> temp = analyseElements1(elements);
        res.addAll(temp);
        return res;
    }

    public Set<DependencyItem> analyseElements1(JSONArray elements) {
        Set<DependencyItem> res = new HashSet<>();
        // Same depth-first order as analyseElements: the element's self object first, then its
        // nested "elements" array, read by index.
        for (int i = 0; i < elements.size(); i++) {
            JSONObject element = elements.getJSONObject(i);
            JSONObject elementSelf = element.getJSONObject("self");
            Set<DependencyItem> temp = analyseElementSelf1(elementSelf);
            res.addAll(temp);
            JSONArray subElements = element.getJSONArray("elements");
            Set<DependencyItem> temp1 = analyseElements1(subElements);
            res.addAll(temp1);
        }
        return res;
    }

    public Set<DependencyItem> analyseElementSelf1(JSONObject elementSelf) {
        Set<DependencyItem> res = new HashSet<>();
        String elementType = elementSelf.getString("elementType");
        // Mirrors analyseElementSelf, but calls the JSONObject variants of both BasicAnalyser and
        // the registered analyser.
        ElementAnalysable analyser = type2analyzer.get(elementType);
        if (analyser == null) {
            Set<DependencyItem> temp = basicAnalyser.analysisCustomViewJson1(elementSelf);
            res.addAll(temp);
        } else {
            if (analyser.useBasicAnalyser()) {
                // 用基本解析器进行解析
                Set<DependencyItem> temp = basicAnalyser.analysisCustomViewJson1(elementSelf);
                res.addAll(temp);
            }
            Set<DependencyItem> temp = analyser.analyseElementSelf1(elementSelf);
            res.addAll(temp);
        }
        return res;
    }
}
