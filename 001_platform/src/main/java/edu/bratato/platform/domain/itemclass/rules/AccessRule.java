/*
 * JPA entity in table PLT_RUL_AccessRule, extending Rule, that holds one access rule's values in
 * attrMap under keys named like the properties. Getters cast back to String, Boolean, Integer or
 * Date, so an unset key reads as null and a mismatched value throws ClassCastException on read.
 * participant, authority and conditionId are plain string columns, not JPA associations. JPA
 * therefore joins nothing to users, groups, AuthorityItemDO or Condition rows; they match only by
 * equal strings.
 */
package edu.bratato.platform.domain.itemclass.rules;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * AccessRule, 授权规则: 参与者(participant, 用户或用户组的名称)对类(className, 可选到属性attrName)
 * 的授权项(authority)在条件(conditionId)成立时生效; level越大优先级越高.
 */
@Entity
@Table(name = "PLT_RUL_AccessRule")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class AccessRule extends Rule implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "plt_participant", columnDefinition = "VARCHAR(100)")
    public String getParticipant() {
        return (String) attrMap.get("participant");
    }

    public void setParticipant(String participant) {
        attrMap.put("participant", participant);
    }

    @Column(name = "plt_className", columnDefinition = "VARCHAR(100)")
    public String getClassName() {
        return (String) attrMap.get("className");
    }

    public void setClassName(String className) {
        attrMap.put("className", className);
    }

    @Column(name = "plt_attrName", columnDefinition = "VARCHAR(100)")
    public String getAttrName() {
        return (String) attrMap.get("attrName");
    }

    public void setAttrName(String attrName) {
        attrMap.put("attrName", attrName);
    }

    @Column(name = "plt_authority", columnDefinition = "VARCHAR(100)")
    public String getAuthority() {
        return (String) attrMap.get("authority");
    }

    public void setAuthority(String authority) {
        attrMap.put("authority", authority);
    }

    /**
     * 条件名, 对应Condition的conditionId.
     */
    @Column(name = "plt_conditionId", columnDefinition = "VARCHAR(100)")
    public String getConditionId() {
        return (String) attrMap.get("conditionId");
    }

    public void setConditionId(String conditionId) {
        attrMap.put("conditionId", conditionId);
    }

    /**
     * Boxed Boolean, so an unset flag reads as null, which is distinct from false. Readers must
     * decide how to treat null before unboxing.
     */
    @Column(name = "plt_isInheritant", columnDefinition = "boolean")
    public Boolean getIsInheritant() {
        return (Boolean) attrMap.get("isInheritant");
    }

    public void setIsInheritant(Boolean isInheritant) {
        attrMap.put("isInheritant", isInheritant);
    }

    /**
     * Stored as Integer, so an unset level reads as null. Code that compares priorities must
     * handle null before unboxing to int. A level of 5 outranks a level of 3, since larger means
     * higher priority.
     */
    @Column(name = "plt_level", columnDefinition = "integer")
    public Integer getLevel() {
        return (Integer) attrMap.get("level");
    }

    public void setLevel(Integer level) {
        attrMap.put("level", level);
    }

    @Column(name = "plt_modifyTime", columnDefinition = "timestamp")
    public Date getModifyTime() {
        return (Date) attrMap.get("modifyTime");
    }

    /**
     * The value is stored as given; the setter does not stamp the current time itself.
     */
    public void setModifyTime(Date modifyTime) {
        attrMap.put("modifyTime", modifyTime);
    }
}
