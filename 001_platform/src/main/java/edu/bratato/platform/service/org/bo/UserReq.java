/*
 * A flat, serializable bean with no logic: every field is a String, Boolean, Date or list
 * reference that stays null until set, and each getter returns exactly what was stored.
 */
package edu.bratato.platform.service.org.bo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 新增/更新用户的请求体, 也用于返回用户列表: 即User的字段加上所属用户组的oid列表(groupIds).
 */
public class UserReq implements Serializable {

    /**
     * Changing this value breaks deserialization of instances serialized under the old one.
     */
    private static final long serialVersionUID = 1L;

    private String oid;
    private String name;
    private String password;
    private String displayName;
    private String comment;
    private String email;
    /**
     * Boxed, so it is null when not supplied, which is distinct from false.
     */
    private Boolean isFrozen;
    private Date expiredTime;
    private List<String> groupIds;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * With this getter and setter pair, JavaBeans tools name the property isFrozen, not frozen.
     */
    public Boolean getIsFrozen() {
        return isFrozen;
    }

    public void setIsFrozen(Boolean isFrozen) {
        this.isFrozen = isFrozen;
    }

    public Date getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Date expiredTime) {
        this.expiredTime = expiredTime;
    }

    /**
     * Returns the stored list itself, or null if never set; adding to it changes this request.
     */
    public List<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<String> groupIds) {
        this.groupIds = groupIds;
    }
}
