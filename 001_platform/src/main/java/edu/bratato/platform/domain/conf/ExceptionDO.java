/*
 * JPA entity for table PLT_CFG_Exception that maps only PLT_oid. The id is a plain String, so the
 * text "null" is a valid value distinct from a Java null.
 */
package edu.bratato.platform.domain.conf;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 异常配置 (ExceptionDao). 代码中只用到 id; ExceptionDao 把 id 为字符串 "null" 的项当作新建.
 */
@Entity
@Table(name = "PLT_CFG_Exception")
public class ExceptionDO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    public ExceptionDO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
