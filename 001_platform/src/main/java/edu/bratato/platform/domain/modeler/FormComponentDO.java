/*
 * Maps a row of PLT_MDL_FormComponent, a form control with an English name, display name, module,
 * path, icon, hidden and system flags, sort order and audit fields. Grouping is a plain string
 * column, formComponentGroupOid, sized to match the varchar(32) oid of FormComponentGroupDO. JPA
 * therefore neither loads the group nor cascades any operation to it. Field access applies because
 * @Id is on a field.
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
 * 表单控件. 通过 formComponentGroupOid 归属到表单控件分组.
 */
@ApiModel(description = "表单控件模型")
@Entity
@Table(name = "PLT_MDL_FormComponent")
public class FormComponentDO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    @ApiModelProperty("表单控件id")
    private String oid;

    @Column(name = "PLT_name", columnDefinition = "varchar(32)")
    @ApiModelProperty("英文名")
    private String name;

    @Column(name = "PLT_displayName", columnDefinition = "varchar(50)")
    @ApiModelProperty("显示名")
    private String displayName;

    @Column(name = "PLT_formComponentGroupOid", columnDefinition = "varchar(32)")
    @ApiModelProperty("所属表单控件分组id")
    private String formComponentGroupOid;

    @Column(name = "PLT_module", columnDefinition = "varchar(32)")
    @ApiModelProperty("所属模块")
    private String module;

    /**
     * path, and icon below, are unbounded varchar columns, because columnDefinition is copied into
     * the DDL as written.
     */
    @Column(name = "PLT_path", columnDefinition = "varchar")
    @ApiModelProperty("控件路径")
    private String path;

    @Column(name = "PLT_icon", columnDefinition = "varchar")
    @ApiModelProperty("控件图标")
    private String icon;

    /**
     * No columnDefinition is given, so the column type comes from the dialect's Boolean mapping.
     * As a Boolean wrapper the value can also be null, and callers must treat null separately from
     * false.
     */
    @Column(name = "PLT_isHidden")
    @ApiModelProperty("是否隐藏")
    private Boolean isHidden;

    @Column(name = "PLT_isSystem")
    @ApiModelProperty("是否系统默认控件")
    private Boolean isSystem;

    /**
     * Integer, so a component may have no order; sorting must decide where NULLs go.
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

    public FormComponentDO() {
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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFormComponentGroupOid() {
        return formComponentGroupOid;
    }

    public void setFormComponentGroupOid(String formComponentGroupOid) {
        this.formComponentGroupOid = formComponentGroupOid;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Named getIsHidden, so JavaBeans-based tools and JSON mappers see a property called isHidden
     * rather than hidden.
     */
    public Boolean getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(Boolean isHidden) {
        this.isHidden = isHidden;
    }

    public Boolean getIsSystem() {
        return isSystem;
    }

    public void setIsSystem(Boolean isSystem) {
        this.isSystem = isSystem;
    }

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
