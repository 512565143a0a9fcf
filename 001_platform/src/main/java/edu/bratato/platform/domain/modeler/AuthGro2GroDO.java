/*
 * JPA entity in table PLT_MDL_R_AuthGro2Gro that records one parent-child edge between two
 * authority groups. Both ends are groupId strings held in plain fields, not JPA relations. One row
 * holds one edge, so a group with two parents appears as two rows sharing the same childId. Both
 * name columns are varchar(100), matching AuthItemGroDO.groupId.
 */
package edu.bratato.platform.domain.modeler;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 授权组的父子关系, 两端都以授权组英文名 (groupId) 引用.
 */
@Entity
@Table(name = "PLT_MDL_R_AuthGro2Gro")
public class AuthGro2GroDO implements Serializable {

    private static final long serialVersionUID = 1L;

    // The DAO clears the id before persisting, so a 32-character hex id is generated here.
    @Id
    @GeneratedValue(generator = "authgro2gro-uuid")
    @GenericGenerator(name = "authgro2gro-uuid", strategy = "uuid")
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    //  父授权组英文名
    @Column(name = "PLT_parentId", columnDefinition = "varchar(100)")
    private String parentId;

    //  子授权组英文名
    @Column(name = "PLT_childId", columnDefinition = "varchar(100)")
    private String childId;

    public AuthGro2GroDO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getChildId() {
        return childId;
    }

    public void setChildId(String childId) {
        this.childId = childId;
    }
}
