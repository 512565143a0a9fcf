/*
 * JPA entity for one object access rule in PLT_MDL_ObjAccessRule. It links a user or group, a
 * class and one of that class's attributes, a condition, and the name of an attribute access rule.
 * Every link is a plain name or oid string with no JPA relationship, so nothing here checks that
 * the referenced role, class, attribute or rule exists. The class is plain state with bean
 * accessors.
 */
package edu.bratato.platform.domain.modeler;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 对象授权规则: 对某用户(组) roleOid, 类 className 的属性 attrName 满足 condition 时, 按属性授权规则
 * ruleName (AttrAccessRuleDO 的名称) 过滤对象.
 */
@Entity
@Table(name = "PLT_MDL_ObjAccessRule")
public class ObjAccessRuleDO implements Serializable {

    private static final long serialVersionUID = 1L;

    // No generator: callers assign a UUID unless they keep their own oid.
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    //  用户或用户组oid
    @Column(name = "PLT_roleOid", columnDefinition = "varchar(32)")
    private String roleOid;

    /**
     * The class and the attribute are referenced by name, not by oid.
     */
    @Column(name = "PLT_className", columnDefinition = "varchar(100)")
    private String className;

    @Column(name = "PLT_attrName", columnDefinition = "varchar(100)")
    private String attrName;

    /**
     * The condition is kept as unbounded text; this class neither parses nor validates it.
     */
    @Column(name = "PLT_condition", columnDefinition = "text")
    private String condition;

    //  属性授权规则名称
    @Column(name = "PLT_ruleName", columnDefinition = "varchar(20)")
    private String ruleName;

    /**
     * JPA no-argument constructor; every field starts null.
     */
    public ObjAccessRuleDO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoleOid() {
        return roleOid;
    }

    public void setRoleOid(String roleOid) {
        this.roleOid = roleOid;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getAttrName() {
        return attrName;
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        // The rule name column allows at most 20 characters, narrower than the 100 allowed for
        // className and attrName, so a longer rule name does not fit.
        this.ruleName = ruleName;
    }
}
