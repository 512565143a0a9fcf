/*
 * JPA entity for an add-in entry that maps its own key and the PLT_Addin column. The link to the
 * add-in is a plain string column, not a JPA relationship, so there are no joins or cascades and
 * any consistency is up to callers.
 */
package edu.bratato.platform.domain.conf;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 公共插件入口. addin 为所属插件 AddinDO 的 id.
 */
@Entity
@Table(name = "PLT_CFG_AddinEntry")
public class AddinEntryDO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    // 所属插件id
    @Column(name = "PLT_Addin", columnDefinition = "varchar(32)")
    private String addin;

    public AddinEntryDO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddin() {
        return addin;
    }

    public void setAddin(String addin) {
        this.addin = addin;
    }
}
