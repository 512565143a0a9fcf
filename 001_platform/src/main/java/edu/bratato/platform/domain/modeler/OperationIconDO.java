/*
 * JPA entity storing one operation icon in PLT_MDL_OperationIcon: an oid, an English name and the
 * image bytes. The two-argument constructor lets a query build light instances without the bytes.
 * Code that gets such instances has to load the full entity before getData returns anything.
 */
package edu.bratato.platform.domain.modeler;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 操作图标. data 为 PNG 字节.
 */
@ApiModel(description = "操作图标模型")
@Entity
@Table(name = "PLT_MDL_OperationIcon")
public class OperationIconDO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    @ApiModelProperty("图标id")
    private String oid;

    @Column(name = "PLT_name", columnDefinition = "varchar(100)")
    @ApiModelProperty("图标英文名")
    private String name;

    /**
     * bytea is a PostgreSQL column type, so this definition ties the generated schema to that
     * database.
     */
    @Column(name = "PLT_data", columnDefinition = "bytea")
    @ApiModelProperty("图标PNG字节")
    private byte[] data;

    public OperationIconDO() {
    }

    /**
     * Used by the "select new OperationIconDO(obj.oid, obj.name)" list query; data stays null.
     */
    public OperationIconDO(String oid, String name) {
        this.oid = oid;
        this.name = name;
    }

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

    public byte[] getData() {
        // The array is returned as held, not copied, so changes a caller makes to it change this
        // entity's bytes.
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
