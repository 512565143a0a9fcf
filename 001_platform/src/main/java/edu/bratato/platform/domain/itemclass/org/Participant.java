/*
 * Abstract mapped superclass that keeps its name, id, date and audit values (creator, createTime,
 * lastModifier, lastModifyTime) in attrMap, inherited from ItemClass, instead of in Java fields.
 * Each setter puts its value under a key equal to the property name, and the matching getter reads
 * that key and casts it back. Nothing is held outside the map. Entity subclasses inherit these
 * "plt_" columns through the mapped-superclass mapping.
 */
package edu.bratato.platform.domain.itemclass.org;

import edu.bratato.platform.domain.itemclass.omf.ItemClass;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Participant, 参与者: 用户(User)与用户组(Group)的共同父类. 名称在用户与用户组之间不可重复,
 * 授权规则的participant即引用此名称.
 */
@MappedSuperclass
public abstract class Participant extends ItemClass implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An unset key reads as null. If other code puts a non-String value under "name" in attrMap,
     * this cast throws ClassCastException at read time.
     */
    @Column(name = "plt_name", columnDefinition = "VARCHAR(100)")
    public String getName() {
        return (String) attrMap.get("name");
    }

    public void setName(String name) {
        attrMap.put("name", name);
    }

    @Column(name = "plt_id", columnDefinition = "VARCHAR(100)")
    public String getId() {
        return (String) attrMap.get("id");
    }

    public void setId(String id) {
        attrMap.put("id", id);
    }

    /**
     * Maps to a timestamp column, and the getter casts to java.util.Date. Any other type stored
     * under "date" fails only when it is read, not when it is put.
     */
    @Column(name = "plt_date", columnDefinition = "timestamp")
    public Date getDate() {
        return (Date) attrMap.get("date");
    }

    public void setDate(Date date) {
        attrMap.put("date", date);
    }

    @Column(name = "plt_creator", columnDefinition = "VARCHAR(100)")
    public String getCreator() {
        return (String) attrMap.get("creator");
    }

    public void setCreator(String creator) {
        attrMap.put("creator", creator);
    }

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
