/*
 * Contract for a component that inspects one map level and returns the dependency items found in
 * it.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view.components.BasicAnalyseComp;

import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;

import java.util.Map;
import java.util.Set;

public interface BasicComp {
    public Set<DependencyItem> analyseMap(Map<String, Object> map);
}
