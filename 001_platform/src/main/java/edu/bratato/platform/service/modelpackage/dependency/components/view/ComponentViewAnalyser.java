/*
 * Finds what a component view depends on. The item key is taken as a view oid, and the view stored
 * under the "Component" class name is fetched. That view's V3 content goes to the shared
 * view-content manager, and its dependency items are returned unchanged. An oid with no matching
 * view gives an empty set.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view;

import edu.bratato.platform.domain.modeler.CustomViewDO;
import edu.bratato.platform.service.modeler.ComponentService;
import edu.bratato.platform.service.modeler.CustomViewService;
import edu.bratato.platform.service.modelpackage.dependency.Analysable;
import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 组件视图依赖分析器
 * 依赖类型:ComponentView
 * 依赖说明为组件多视图对应的视图内容。
 * 依赖key为view的oid
 */
@Component
public class ComponentViewAnalyser implements Analysable {

    @Autowired
    ViewContentAnalyserManager viewContentAnalyserManager;
    @Autowired
    CustomViewService customViewService;
    @Autowired
    ComponentService componentService;
    /**
     * Class name used for every component view lookup; it does not change per call.
     */
    private static String ComponentClassName="Component";

    @Override
    public String getType() {
        return "ComponentView";
    }

    @Override
    public Set<DependencyItem> analyseDependency(DependencyItem item) {
        Set<DependencyItem> res = new HashSet<>();
        String viewOid = item.getKey();
        CustomViewDO customViewDO = customViewService.getCustomViewByOidAndClassName(viewOid,ComponentClassName,true);
        // A missing view is not an error here; the result just stays empty.
        if (customViewDO != null) {
            Set<DependencyItem> dependencyItemSet = viewContentAnalyserManager.analyseFormContent(customViewDO.getV3Content());
            res.addAll(dependencyItemSet);
        }
        return res;
    }
}
