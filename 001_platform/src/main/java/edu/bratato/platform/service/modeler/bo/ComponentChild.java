/*
 * Describes one entry in a ComponentTree's children list. It holds a MetaViewBO whose properties
 * Jackson writes flat (via @JsonUnwrapped) beside relationOid and componentIcon.
 */
package edu.bratato.platform.service.modeler.bo;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

public class ComponentChild {
    @JsonUnwrapped
    MetaViewBO metaViewBO;
    /**
     * Both strings are plain values with no checks and stay null unless set.
     */
    String relationOid;
    String componentIcon;

    public MetaViewBO getMetaViewBO() {
        return metaViewBO;
    }

    public void setMetaViewBO(MetaViewBO metaViewBO) {
        this.metaViewBO = metaViewBO;
    }

    public String getRelationOid() {
        return relationOid;
    }

    public void setRelationOid(String relationOid) {
        this.relationOid = relationOid;
    }

    public String getComponentIcon() {
        return componentIcon;
    }

    public void setComponentIcon(String componentIcon) {
        this.componentIcon = componentIcon;
    }
}
