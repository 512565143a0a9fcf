/*
 * Mapped superclass for relation entities: each row links a left object to a right object. Every
 * property is stored in the inherited attrMap under a key equal to the property name, and @Column
 * on each getter maps that key to a column. Each getter casts the stored value, so a value put
 * through Root.put under the same key with another type makes the getter throw ClassCastException.
 */
package edu.bratato.platform.domain.itemclass.omf;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * 关系类的基类: 左对象(leftClass, leftOid)与右对象(rightClass, rightOid)之间的一条关系.
 */
@MappedSuperclass
public abstract class Relation extends Root implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The left class and left oid together identify the left object; the right side works the same
     * way.
     */
    @Column(name = "plt_leftClass", columnDefinition = "VARCHAR(100)")
    public String getLeftClass() {
        return (String) attrMap.get("leftClass");
    }

    public void setLeftClass(String leftClass) {
        attrMap.put("leftClass", leftClass);
    }

    @Column(name = "plt_leftOid", columnDefinition = "VARCHAR(32)")
    public String getLeftOid() {
        return (String) attrMap.get("leftOid");
    }

    public void setLeftOid(String leftOid) {
        attrMap.put("leftOid", leftOid);
    }

    @Column(name = "plt_rightClass", columnDefinition = "VARCHAR(100)")
    public String getRightClass() {
        return (String) attrMap.get("rightClass");
    }

    public void setRightClass(String rightClass) {
        attrMap.put("rightClass", rightClass);
    }

    @Column(name = "plt_rightOid", columnDefinition = "VARCHAR(32)")
    public String getRightOid() {
        return (String) attrMap.get("rightOid");
    }

    public void setRightOid(String rightOid) {
        attrMap.put("rightOid", rightOid);
    }

    /**
     * Only the right side has a revision column; it is 32 characters wide, like an oid.
     */
    @Column(name = "plt_rightRev", columnDefinition = "VARCHAR(32)")
    public String getRightRev() {
        return (String) attrMap.get("rightRev");
    }

    public void setRightRev(String rightRev) {
        attrMap.put("rightRev", rightRev);
    }

    /**
     * Boxed; returns null when the value was never set, because Map.get finds no entry.
     */
    @Column(name = "plt_order", columnDefinition = "integer")
    public Integer getOrder() {
        return (Integer) attrMap.get("order");
    }

    public void setOrder(Integer order) {
        attrMap.put("order", order);
    }

    @Column(name = "plt_version", columnDefinition = "integer")
    public Integer getVersion() {
        return (Integer) attrMap.get("version");
    }

    public void setVersion(Integer version) {
        attrMap.put("version", version);
    }

    /**
     * A separate 100-character column, distinct from the oid primary key inherited from Root.
     */
    @Column(name = "plt_id", columnDefinition = "VARCHAR(100)")
    public String getId() {
        return (String) attrMap.get("id");
    }

    public void setId(String id) {
        attrMap.put("id", id);
    }

    @Column(name = "plt_creator", columnDefinition = "VARCHAR(100)")
    public String getCreator() {
        return (String) attrMap.get("creator");
    }

    public void setCreator(String creator) {
        attrMap.put("creator", creator);
    }

    /**
     * Nothing here fills the creation or modification fields automatically; callers set them.
     */
    @Column(name = "plt_createTime", columnDefinition = "timestamp")
    public Date getCreateTime() {
        return (Date) attrMap.get("createTime");
    }

    public void setCreateTime(Date createTime) {
        attrMap.put("createTime", createTime);
    }

    @Column(name = "plt_lastModifier", columnDefinition = "VARCHAR(100)")
    public String getLastModifier() {
        return (String) attrMap.get("lastModifier");
    }

    public void setLastModifier(String lastModifier) {
        attrMap.put("lastModifier", lastModifier);
    }

    @Column(name = "plt_lastModifyTime", columnDefinition = "timestamp")
    public Date getLastModifyTime() {
        return (Date) attrMap.get("lastModifyTime");
    }

    public void setLastModifyTime(Date lastModifyTime) {
        attrMap.put("lastModifyTime", lastModifyTime);
    }
}
