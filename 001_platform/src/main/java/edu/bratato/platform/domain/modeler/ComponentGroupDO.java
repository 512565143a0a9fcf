/*
 * JPA entity in table PLT_MDL_ComponentGroup for a named group of components. Its Swagger
 * annotations also describe it as an API model. Fields are plain: an English name, a display name,
 * and audit data (creator, createTime, lastModifier, lastModifyTime). Components link to a group
 * by its oid, not by its name, so renaming a group does not affect which components belong to it.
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
 * 组件分组. name 为英文名（字母和数字），组件通过 ComponentDO.componentGroupOid 归属到分组.
 */
@ApiModel(description = "组件分组模型")
@Entity
@Table(name = "PLT_MDL_ComponentGroup")
public class ComponentGroupDO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    @ApiModelProperty("组件分组id")
    private String oid;

    @ApiModelProperty("组件分组英文名")
    @Column(name = "PLT_name", columnDefinition = "varchar(100)")
    private String name;

    @ApiModelProperty("组件分组显示名")
    @Column(name = "PLT_displayName", columnDefinition = "varchar(100)")
    private String displayName;

    // createCompGroup does not set it, so new groups start with the current time.
    @ApiModelProperty("最近更新时间")
    @Column(name = "plt_lastModifyTime", columnDefinition = "timestamp not null default now()")
    private Date lastModifyTime = new Date();

    /**
     * Has no initial value, unlike lastModifyTime, so it stays null unless set explicitly.
     */
    @ApiModelProperty("创建时间")
    @Column(name = "plt_createTime", columnDefinition = "timestamp")
    private Date createTime;

    /**
     * Allows only 32 characters, narrower than the 100 used for names, so the stored modifier
     * value must fit that width. The same limit applies to creator.
     */
    @ApiModelProperty("最近更新人")
    @Column(name = "plt_lastModifier", columnDefinition = "varchar(32)")
    private String lastModifier;

    @ApiModelProperty("创建人")
    @Column(name = "plt_creator", columnDefinition = "varchar(32)")
    private String creator;

    public ComponentGroupDO() {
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
