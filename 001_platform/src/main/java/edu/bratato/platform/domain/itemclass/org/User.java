/*
 * JPA entity in table PLT_ORG_User that adds password, display name, comment, email, expiry time
 * and a frozen flag to the fields inherited from Participant. Like its parent, it keeps every
 * value in the inherited attrMap, keyed by the property name. Each getter casts the stored object
 * back to its declared type. TABLE_PER_CLASS means any entity subclass of User would get its own
 * complete table.
 */
package edu.bratato.platform.domain.itemclass.org;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/**
 * User, 用户. 它本身也是Participant. 密码以md5(十六进制)保存.
 * @see Participant
 */
@Entity
@Table(name = "PLT_ORG_User")
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class User extends Participant implements Serializable {

    private static final long serialVersionUID = 1L;

    public User() {
        super();
    }

    /**
     * The setter does not transform the value, so whatever string the caller passes is what gets
     * persisted. It must fit the 100-character column.
     */
    @Column(name = "plt_password", columnDefinition = "VARCHAR(100)")
    public String getPassword() {
        return (String) attrMap.get("password");
    }

    public void setPassword(String password) {
        attrMap.put("password", password);
    }

    @Column(name = "plt_displayName", columnDefinition = "VARCHAR(50)")
    public String getDisplayName() {
        return (String) attrMap.get("displayName");
    }

    public void setDisplayName(String displayName) {
        attrMap.put("displayName", displayName);
    }

    @Column(name = "plt_comment", columnDefinition = "VARCHAR(200)")
    public String getComment() {
        return (String) attrMap.get("comment");
    }

    public void setComment(String comment) {
        attrMap.put("comment", comment);
    }

    @Column(name = "plt_email", columnDefinition = "VARCHAR(100)")
    public String getEmail() {
        return (String) attrMap.get("email");
    }

    public void setEmail(String email) {
        attrMap.put("email", email);
    }

    @Column(name = "plt_expiredTime", columnDefinition = "timestamp")
    public Date getExpiredTime() {
        return (Date) attrMap.get("expiredTime");
    }

    public void setExpiredTime(Date expiredTime) {
        attrMap.put("expiredTime", expiredTime);
    }

    /**
     * 是否冻结; 被冻结的用户不能登录. 未设置时为null.
     */
    @Column(name = "plt_isFrozen", columnDefinition = "boolean")
    public Boolean getIsFrozen() {
        return (Boolean) attrMap.get("isFrozen");
    }

    /**
     * Null, true and false can all be stored. Code that tests the flag must handle null before
     * unboxing, or it gets a NullPointerException.
     */
    public void setIsFrozen(Boolean isFrozen) {
        attrMap.put("isFrozen", isFrozen);
    }
}
