/*
 * JPA entity in table PLT_RUL_Condition, extending Rule, that holds a named condition. It keeps
 * the id, expression text, a state string and a modify time in the inherited attrMap under keys
 * equal to the property names. AccessRule rows refer to a condition by the same conditionId
 * string, with no JPA association between the two.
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
 * Condition, 授权条件: 以conditionId命名的条件表达式(conditionExpre), 由条件语言求值.
 */
@Entity
@Table(name = "PLT_RUL_Condition")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class Condition extends Rule implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "plt_conditionId", columnDefinition = "VARCHAR(100)")
    public String getConditionId() {
        return (String) attrMap.get("conditionId");
    }

    public void setConditionId(String conditionId) {
        attrMap.put("conditionId", conditionId);
    }

    /**
     * Maps to a text column, so the expression has no declared length limit, unlike the
     * 100-character conditionId.
     */
    @Column(name = "plt_conditionExpre", columnDefinition = "text")
    public String getConditionExpre() {
        return (String) attrMap.get("conditionExpre");
    }

    public void setConditionExpre(String conditionExpre) {
        attrMap.put("conditionExpre", conditionExpre);
    }

    /**
     * Free-form string of up to 50 characters; no set of allowed values is enforced here.
     */
    @Column(name = "plt_conditionState", columnDefinition = "VARCHAR(50)")
    public String getConditionState() {
        return (String) attrMap.get("conditionState");
    }

    public void setConditionState(String conditionState) {
        attrMap.put("conditionState", conditionState);
    }

    @Column(name = "plt_modifyTime", columnDefinition = "timestamp")
    public Date getModifyTime() {
        return (Date) attrMap.get("modifyTime");
    }

    public void setModifyTime(Date modifyTime) {
        attrMap.put("modifyTime", modifyTime);
    }
}
