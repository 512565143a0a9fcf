/*
 * Groups ComponentChild entries under one ComponentGroupDO. Jackson writes the group's properties
 * flat at the top level and the entries as a children array.
 */
package edu.bratato.platform.service.modeler.bo;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import edu.bratato.platform.domain.modeler.ComponentGroupDO;

import java.util.List;

public class ComponentTree {
    @JsonUnwrapped
    ComponentGroupDO group;
    /**
     * Null until setChildren is called, because nothing here creates an empty list.
     */
    List<ComponentChild> children;

    public ComponentGroupDO getGroup() {
        return group;
    }

    public void setGroup(ComponentGroupDO group) {
        this.group = group;
    }

    public List<ComponentChild> getChildren() {
        return children;
    }

    public void setChildren(List<ComponentChild> children) {
        this.children = children;
    }
}
