/*
 * JPA entity in table PLT_MDL_AuthItemGro that describes one authority group: its English name
 * groupId, a display name and a modify time, held in plain fields. Item memberships
 * (AuthItem2GroDO) and parent-child links (AuthGro2GroDO) refer to this row by groupId, not by its
 * generated oid. Changing groupId without updating those rows leaves them pointing at a name that
 * no longer exists.
 */
package edu.bratato.platform.domain.modeler;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 授权组. groupId 是授权组的英文名.
 */
@Entity
@Table(name = "PLT_MDL_AuthItemGro")
public class AuthItemGroDO implements Serializable {

    private static final long serialVersionUID = 1L;

    // The DAO clears the id before persisting, so a 32-character hex id is generated here.
    @Id
    @GeneratedValue(generator = "authgro-uuid")
    @GenericGenerator(name = "authgro-uuid", strategy = "uuid")
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    //  授权组英文名
    @Column(name = "PLT_groupId", columnDefinition = "varchar(100)")
    private String groupId;

    @Column(name = "PLT_displayName", columnDefinition = "varchar(100)")
    private String displayName;

    /**
     * Set when the object is constructed, so an instance built in Java carries its creation time
     * unless setModifyTime replaces it. The database default now() applies only to rows inserted
     * without this column.
     */
    @Column(name = "plt_modifytime", columnDefinition = "timestamp default now()")
    private Date modifyTime = new Date();

    public AuthItemGroDO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
