/*
 * JPA entity for table PLT_CFG_Server that maps only its PLT_oid primary key. The id has no
 * generator and is assigned by the caller.
 */
package edu.bratato.platform.domain.conf;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 服务器配置 (ServerDao). 代码中只用到 id.
 */
@Entity
@Table(name = "PLT_CFG_Server")
public class ServerDO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    public ServerDO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
