/*
 * JPA entity in table PLT_MDL_R_AuthItem2Gro that links one authority item to one authority group
 * by their English-name strings, held in plain fields with no JPA association. One row holds one
 * membership, so an item in three groups appears as three rows with the same authorityId.
 */
package edu.bratato.platform.domain.modeler;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 授权项属于授权组的关系, 两端都以英文名 (authorityId / groupId) 引用.
 */
@Entity
@Table(name = "PLT_MDL_R_AuthItem2Gro")
public class AuthItem2GroDO implements Serializable {

    private static final long serialVersionUID = 1L;

    // The DAO clears the id before persisting, so a 32-character hex id is generated here.
    @Id
    @GeneratedValue(generator = "authitem2gro-uuid")
    @GenericGenerator(name = "authitem2gro-uuid", strategy = "uuid")
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    /**
     * Same 100-character width as AuthorityItemDO.authorityId, so any authority name that fits
     * there also fits here.
     */
    @Column(name = "PLT_authorityId", columnDefinition = "varchar(100)")
    private String authorityId;

    /**
     * Same width as AuthItemGroDO.groupId and as the parentId and childId columns of
     * AuthGro2GroDO.
     */
    @Column(name = "PLT_groupId", columnDefinition = "varchar(100)")
    private String groupId;

    public AuthItem2GroDO() {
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

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
