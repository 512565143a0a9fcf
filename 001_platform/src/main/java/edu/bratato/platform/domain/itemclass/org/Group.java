/*
 * Persists user groups, a kind of Participant, in their own table. The comment, display name and
 * order have no fields: they are read from and written to the inherited attrMap under matching
 * keys.
 */
package edu.bratato.platform.domain.itemclass.org;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * Group, 用户组. 它本身也是Participant
 * @see Participant
 */
@Entity
@Table(name = "PLT_ORG_Group")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class Group extends Participant implements Serializable {

    private static final long serialVersionUID = 1L;

    public Group() {
        super();
    }

    /**
     * No field backs this column. The getter casts the "comment" entry of attrMap to String, so
     * any other type stored under that key throws ClassCastException here.
     */
    @Column(name = "plt_comment", columnDefinition = "VARCHAR(200)")
    public String getComment() {
        return (String)attrMap.get("comment");
    }

    public void setComment(java.lang.String comment) {
        attrMap.put("comment", comment);
    }

    @Column(name = "plt_displayName", columnDefinition = "VARCHAR(100)")
    public String getDisplayName() {
        return (String)attrMap.get("displayName");
    }

    public void setDisplayName(String displayName) {
        attrMap.put("displayName", displayName);
    }

    /**
     * This is an integer column, and the cast means only an Integer or null may sit under the
     * "order" key.
     */
    @Column(name = "plt_order",  columnDefinition = "integer")
    public Integer getOrder() {
        return (Integer) attrMap.get("order");
    }

    public void setOrder(Integer order) {
        attrMap.put("order", order);
    }

}
