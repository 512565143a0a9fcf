/*
 * Mutable holder pairing one ComponentGroupDO with a list of ComponentBO entries; the fields are
 * package-private and exposed through plain getters and setters.
 */
package edu.bratato.platform.service.modelpackage.create.models.form.datastruct;

import edu.bratato.platform.domain.modeler.ComponentGroupDO;
import edu.bratato.platform.service.modeler.bo.ComponentBO;

import java.util.LinkedList;
import java.util.List;

public class CompGroupTree {
    ComponentGroupDO componentGroupDO;
    /**
     * Starts empty, so callers can add through the getter without setting a list first; the setter
     * replaces the reference rather than copying.
     */
    List<ComponentBO> componentBOList = new LinkedList<>();

    public ComponentGroupDO getComponentGroupDO() {
        return componentGroupDO;
    }

    public void setComponentGroupDO(ComponentGroupDO componentGroupDO) {
        this.componentGroupDO = componentGroupDO;
    }

    public List<ComponentBO> getComponentBOList() {
        return componentBOList;
    }

    public void setComponentBOList(List<ComponentBO> componentBOList) {
        this.componentBOList = componentBOList;
    }
}
