/*
 * Has the same shape as ComponentTree but for form components. The FormComponentGroupDO's
 * properties are flattened into the JSON object, and FormComponentDO entries go under children.
 */
package edu.bratato.platform.service.modeler.bo;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import edu.bratato.platform.domain.modeler.FormComponentDO;
import edu.bratato.platform.domain.modeler.FormComponentGroupDO;

import java.util.List;

public class FormComponentTree {
    @JsonUnwrapped
    FormComponentGroupDO group;
    /**
     * There is no default list, so getChildren returns null until setChildren runs, and the list
     * passed in is stored as given.
     */
    List<FormComponentDO> children;

    public FormComponentGroupDO getGroup() {
        return group;
    }

    public void setGroup(FormComponentGroupDO group) {
        this.group = group;
    }

    public List<FormComponentDO> getChildren() {
        return children;
    }

    public void setChildren(List<FormComponentDO> children) {
        this.children = children;
    }
}
