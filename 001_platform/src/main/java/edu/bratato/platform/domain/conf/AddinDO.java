/*
 * JPA entity for table PLT_CFG_Addin that maps only the primary key column PLT_oid. The id has no
 * generator, so the caller assigns it.
 */
package edu.bratato.platform.domain.conf;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 公共插件 (AddinDao). 代码中只用到 id; 插件入口见 AddinEntryDO.
 */
@Entity
@Table(name = "PLT_CFG_Addin")
public class AddinDO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    /**
     * JPA needs this no-argument constructor.
     */
    public AddinDO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
