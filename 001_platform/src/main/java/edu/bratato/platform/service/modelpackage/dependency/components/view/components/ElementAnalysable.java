/*
 * Contract for an element analyser: it returns an element type string, a Boolean flag, and
 * dependency items read from the element as a Map or a net.sf.json object.
 */
package edu.bratato.platform.service.modelpackage.dependency.components.view.components;

import edu.bratato.platform.service.modelpackage.dependency.DependencyItem;

import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

public interface ElementAnalysable {
    public String getElementType();
    public Boolean useBasicAnalyser();
    public Set<DependencyItem> analyseElementSelf(Map<String,Object> elementSelf);

    public Set<DependencyItem> analyseElementSelf1(JSONObject json);
}
