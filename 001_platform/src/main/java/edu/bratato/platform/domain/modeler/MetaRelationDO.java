/*
 * JPA entity for the two ends of an association class in PLT_MDL_MetaRelation: the class at each
 * side and the role that side plays. The ends are recorded by class name, not by oid, and no JPA
 * relationship ties them to class rows. The class is plain state; its only default is a modifyTime
 * equal to the construction moment.
 */
package edu.bratato.platform.domain.modeler;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 关联类的两端. 关联类本身的信息在 PLT_MDL_MetaClass 中, 两行共用同一个 oid.
 */
@Entity
@Table(name = "PLT_MDL_MetaRelation")
public class MetaRelationDO implements Serializable {

    private static final long serialVersionUID = 1L;

    // No generator: callers reuse the oid of the relation's MetaClassDO row.
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    //  关联类名
    @Column(name = "PLT_className", columnDefinition = "varchar(100)")
    private String className;

    //  左类名
    @Column(name = "PLT_leftClass", columnDefinition = "varchar(100)")
    private String leftClass;

    //  左类角色
    @Column(name = "PLT_leftRole", columnDefinition = "varchar(100)")
    private String leftRole;

    //  右类名
    @Column(name = "PLT_rightClass", columnDefinition = "varchar(100)")
    private String rightClass;

    //  右类角色
    @Column(name = "PLT_rightRole", columnDefinition = "varchar(100)")
    private String rightRole;

    /**
     * This is set when the object is built, not when it is saved, so a relation built early and
     * persisted later records the earlier time.
     */
    @Column(name = "plt_modifytime", columnDefinition = "timestamp default now()")
    private Date modifyTime = new Date();

    public MetaRelationDO() {
    }

    public String getId() {
        return id;
    }

    /**
     * The id is the join key with the association class's row in PLT_MDL_MetaClass; nothing here
     * checks that such a row exists.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getLeftClass() {
        return leftClass;
    }

    /**
     * The left end is named by class and role separately. The two are independent and either may
     * be null.
     */
    public void setLeftClass(String leftClass) {
        this.leftClass = leftClass;
    }

    public String getLeftRole() {
        return leftRole;
    }

    public void setLeftRole(String leftRole) {
        this.leftRole = leftRole;
    }

    public String getRightClass() {
        return rightClass;
    }

    /**
     * The right end mirrors the left: class name and role are set apart and are not checked
     * against each other.
     */
    public void setRightClass(String rightClass) {
        this.rightClass = rightClass;
    }

    public String getRightRole() {
        return rightRole;
    }

    public void setRightRole(String rightRole) {
        this.rightRole = rightRole;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
