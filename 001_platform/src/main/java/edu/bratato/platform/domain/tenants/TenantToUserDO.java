/*
 * JPA entity for one row of PLT_TNT_R_Tenant2User, linking a tenant id to a user oid. A
 * @PrePersist hook fills the key, so callers may save rows with only tenantId and uid set.
 */
package edu.bratato.platform.domain.tenants;

import edu.bratato.platform.utils.UUIDGenerator;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;

/**
 * 租户与用户的关联.
 */
@Entity
@Table(name = "PLT_TNT_R_Tenant2User")
public class TenantToUserDO implements Serializable {

    private static final long serialVersionUID = 1L;

    // TenantToUserDao persists new rows without an oid; one is generated here.
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String oid;

    // TenantDO.id
    @Column(name = "PLT_tenantId")
    private Integer tenantId;

    // User.oid
    @Column(name = "PLT_uid", columnDefinition = "varchar(32)")
    private String uid;

    public TenantToUserDO() {
    }

    /**
     * JPA runs this just before the insert. An oid the caller already set is kept, and only a null
     * or empty oid is replaced by a generated one.
     */
    @PrePersist
    private void fillOid() {
        if (oid == null || oid.isEmpty()) {
            oid = UUIDGenerator.getUUID();
        }
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public Integer getTenantId() {
        return tenantId;
    }

    public void setTenantId(Integer tenantId) {
        this.tenantId = tenantId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
