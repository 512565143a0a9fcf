/*
 * JPA entity in table PLT_MDL_AuthorityItem that describes one authority item: its English name
 * authorityId, a display name, a free-text note and a modify time, held in plain fields. Other
 * rows refer to it by authorityId rather than by its generated oid: AuthItem2GroDO for group
 * membership and AccessRule.authority for access rules. Both match it as plain strings.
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
 * 授权项. authorityId 是授权项的英文名, 也是访问规则中的 authority.
 */
@Entity
@Table(name = "PLT_MDL_AuthorityItem")
public class AuthorityItemDO implements Serializable {

    private static final long serialVersionUID = 1L;

    // The DAO clears the id before persisting, so a 32-character hex id is generated here.
    @Id
    @GeneratedValue(generator = "authitem-uuid")
    @GenericGenerator(name = "authitem-uuid", strategy = "uuid")
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    //  授权项英文名
    @Column(name = "PLT_authorityId", columnDefinition = "varchar(100)")
    private String authorityId;

    @Column(name = "PLT_displayName", columnDefinition = "varchar(100)")
    private String displayName;

    /**
     * Declared as varchar with no length, so the note has no column-level cap, unlike the
     * 100-character name columns.
     */
    @Column(name = "PLT_note", columnDefinition = "varchar")
    private String note;

    /**
     * Initialised at construction, so a new item carries its creation time until setModifyTime
     * changes it. The database default covers only inserts that leave this column out.
     */
    @Column(name = "plt_modifytime", columnDefinition = "timestamp default now()")
    private Date modifyTime = new Date();

    public AuthorityItemDO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthorityId() {
        return authorityId;
    }

    public void setAuthorityId(String authorityId) {
        this.authorityId = authorityId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
