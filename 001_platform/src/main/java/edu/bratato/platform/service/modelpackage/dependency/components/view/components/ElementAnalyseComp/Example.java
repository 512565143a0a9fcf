/*
 * Template element analyser with type "addin_null". It asks for the basic analysers to run and
 * reports no dependencies of its own from either input form.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view.components.ElementAnalyseComp;

import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;
import edu.bratato.platform.service.modelpackage.dependency.components.view.components.ElementAnalysable;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.springframework.stereotype.Component;

/**
 * 对某一个组件的分析，实现ElementAnalysable即可
 */
@Component
public class Example implements ElementAnalysable {

    /**
     * 返回值：此组件对应的addin类型。
     */
    @Override
    public String getElementType() {
        return "addin_null";
    }

    /**
     * 是否需要调用基础分析器进行分析
     */
    @Override
    public Boolean useBasicAnalyser() {
        return true;
    }

    /**
     * 分析addin组件对自身的依赖
     */
    @Override
    public Set<DependencyItem> analyseElementSelf(Map<String,Object> elementSelf) {
        return Collections.emptySet();
    }

    /**
     * JSONObject form of the analysis. Like the map form, it returns the immutable empty set, so
     * adding to the returned set throws UnsupportedOperationException.
     */
    @Override
    public Set<DependencyItem> analyseElementSelf1(JSONObject elementSelf) {
        return Collections.emptySet();
    }
}
