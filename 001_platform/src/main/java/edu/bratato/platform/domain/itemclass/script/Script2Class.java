/*
 * JPA entity in table PLT_MDL_Script2Class, extending ResourceBase, that binds a class name and an
 * action string to a script id, together with an isInheritant flag. All four values live in the
 * inherited attrMap under their property names. Getters cast back to String or Boolean, so unset
 * keys read as null.
 */
package edu.bratato.platform.domain.itemclass.script;

import edu.bratato.platform.domain.itemclass.omf.ResourceBase;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * Script2Class, 脚本到类的绑定: 类(className)在动作(action)上执行id所指的脚本(ScriptCode的id).
 * isInheritant为true时子类也使用该脚本.
 */
@Entity
@Table(name = "PLT_MDL_Script2Class")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class Script2Class extends ResourceBase implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id column is 300 characters wide, wider than the 100-character id columns of the other
     * itemclass entities.
     */
    @Column(name = "plt_id", columnDefinition = "VARCHAR(300)")
    public String getId() {
        return (String) attrMap.get("id");
    }

    public void setId(String id) {
        attrMap.put("id", id);
    }

    @Column(name = "plt_className", columnDefinition = "VARCHAR(100)")
    public String getClassName() {
        return (String) attrMap.get("className");
    }

    public void setClassName(String className) {
        attrMap.put("className", className);
    }

    @Column(name = "plt_action", columnDefinition = "VARCHAR(200)")
    public String getAction() {
        return (String) attrMap.get("action");
    }

    public void setAction(String action) {
        attrMap.put("action", action);
    }

    /**
     * Reads as null when never set, so readers must treat null separately from false before
     * unboxing.
     */
    @Column(name = "plt_isInheritant", columnDefinition = "boolean")
    public Boolean getIsInheritant() {
        return (Boolean) attrMap.get("isInheritant");
    }

    public void setIsInheritant(Boolean isInheritant) {
        attrMap.put("isInheritant", isInheritant);
    }
}
