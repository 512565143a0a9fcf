/*
 * Maps a row of PLT_MDL_FormComponentGroup: a named group with a display name, hidden and system
 * flags, a sort order and audit fields. It holds no collection of components; the link exists only
 * on the component side. Loading a group therefore never loads or counts its members, and removing
 * one never touches them.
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
 * 表单控件分组.
 */
@ApiModel(description = "表单控件分组模型")
@Entity
@Table(name = "PLT_MDL_FormComponentGroup")
public class FormComponentGroupDO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The varchar(32) width matches formComponentGroupOid in FormComponentDO, so any oid stored
     * here fits there.
     */
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    @ApiModelProperty("表单控件分组id")
    private String oid;

    /**
     * Limited to 32 characters with no unique constraint, so two groups may share a name.
     */
    @Column(name = "PLT_name", columnDefinition = "varchar(32)")
    @ApiModelProperty("英文名")
    private String name;

    @Column(name = "PLT_displayName", columnDefinition = "varchar(50)")
    @ApiModelProperty("显示名")
    private String displayName;

    @Column(name = "PLT_isHidden")
    @ApiModelProperty("是否隐藏")
    private Boolean isHidden;

    /**
     * Boolean wrapper with no columnDefinition; null is possible and distinct from false.
     */
    @Column(name = "PLT_isSystem")
    @ApiModelProperty("是否系统默认分组")
    private Boolean isSystem;

    /**
     * Nullable Integer, so ordering groups by it must decide where groups without a value go.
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
     * Used by the provider when loading rows; it is also the only way callers can create a group.
     */
    public FormComponentGroupDO() {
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

    public Boolean getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(Boolean isHidden) {
        this.isHidden = isHidden;
    }

    /**
     * As with getIsHidden, the get prefix makes bean-based mappers expose this property as
     * isSystem.
     */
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
