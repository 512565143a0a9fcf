/*
 * Carries a MetaViewBO plus an icon string; because of @JsonUnwrapped, Jackson writes the view's
 * properties flat into the same JSON object as icon.
 */
package edu.bratato.platform.service.modeler.bo;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

public class ComponentBO {
    @JsonUnwrapped
    MetaViewBO metaViewBO;

    private String icon;

    public MetaViewBO getMetaViewBO() {
        return metaViewBO;
    }

    public void setMetaViewBO(MetaViewBO metaViewBO) {
        this.metaViewBO = metaViewBO;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

}
