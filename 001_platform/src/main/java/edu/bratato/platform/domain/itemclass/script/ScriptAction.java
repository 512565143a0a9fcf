/*
 * Persists script actions as a ResourceBase subtype with an action string and a display name. Each
 * is held in the inherited attrMap and exposed as a mapped column through its getter.
 */
package edu.bratato.platform.domain.itemclass.script;

import edu.bratato.platform.domain.itemclass.omf.ResourceBase;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

@Entity
@Table(name = "PLT_MDL_ScriptAction")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class ScriptAction  extends ResourceBase implements Serializable {
    @Column(name = "plt_action", columnDefinition = "VARCHAR(200)")
    public String getAction() {
        return (String)attrMap.get("action");
    }
    public void setAction(String action) {
        attrMap.put("action", action);
    }

    /**
     * Uses the same attrMap key as Group's display name, but this table limits it to 50 characters
     * rather than 100.
     */
    @Column(name = "plt_displayName", columnDefinition = "VARCHAR(50)")
    public String getDisplayName() {
        return (String)attrMap.get("displayName");
    }

    public void setDisplayName(String displayName) {
        attrMap.put("displayName", displayName);
    }

}
