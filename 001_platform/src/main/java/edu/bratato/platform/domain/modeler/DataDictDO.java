/*
 * Maps one row of PLT_MDL_DataDict: a type plus a description, a key, a display label and a sort
 * order, with audit fields. The Swagger examples show how these fit together, with type sex, key 0
 * and label 男. No relationships are mapped between rows, so any grouping by type happens only in
 * queries.
 */
package edu.bratato.platform.domain.modeler;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 数据字典. 一行 label 和 key 都为空时表示字典本身（按 type 区分），否则表示该字典下的一个键值.
 */
@ApiModel(description = "数据字典/键值模型")
@Entity
@Table(name = "PLT_MDL_DataDict")
public class DataDictDO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the caller; with no generator, Hibernate rejects persisting a row whose oid is
     * null.
     */
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    @ApiModelProperty("主键uuid")
    private String oid;

    /**
     * No unique constraint is declared on type or key, so this mapping does not prevent a
     * duplicate key under the same type.
     */
    @Column(name = "PLT_type", columnDefinition = "varchar(50)")
    @ApiModelProperty(value = "字典类型", example = "sex")
    private String type;

    /**
     * desc, key and order are SQL keywords, but only the PLT_-prefixed column names reach SQL, so
     * native queries using those column names need no quoting.
     */
    @Column(name = "PLT_desc", columnDefinition = "varchar(200)")
    @ApiModelProperty(value = "描述", example = "性别")
    private String desc;

    @Column(name = "PLT_key", columnDefinition = "varchar(50)")
    @ApiModelProperty(value = "键", example = "0")
    private String key;

    @Column(name = "PLT_label", columnDefinition = "varchar(50)")
    @ApiModelProperty(value = "显示值", example = "男")
    private String label;

    /**
     * Integer rather than int, so a row may have no order at all; a query sorting on this column
     * must decide where NULLs fall.
     */
    @Column(name = "PLT_order", columnDefinition = "integer")
    @ApiModelProperty("排序")
    private Integer order;

    @Column(name = "plt_creator", columnDefinition = "varchar(32)")
    @ApiModelProperty("创建人")
    private String creator;

    @Column(name = "plt_createTime", columnDefinition = "timestamp")
    @ApiModelProperty("创建时间")
    private Date createTime;

    @Column(name = "plt_lastModifier", columnDefinition = "varchar(32)")
    @ApiModelProperty("最近更新人")
    private String lastModifier;

    @Column(name = "plt_lastModifyTime", columnDefinition = "timestamp")
    @ApiModelProperty("最近更新时间")
    private Date lastModifyTime;

    /**
     * The provider instantiates rows through this constructor and then fills the fields directly.
     */
    public DataDictDO() {
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * May return null, and unboxing that into an int throws NullPointerException.
     */
    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(String lastModifier) {
        this.lastModifier = lastModifier;
    }

    public Date getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(Date lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }
}
