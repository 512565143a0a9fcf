/*
 * Stores one component entry of the modeler's component catalogue: its own row id, the component's
 * id, display name, group id, icon and note. It also records creation and last-change times and
 * who made them. Fields are mapped directly and exposed through plain getters and setters. The
 * no-argument constructor keeps the defaults, and the full constructor sets every field except the
 * note.
 */
package edu.bratato.platform.domain.modeler;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 组件与组件分组模型
 */

@ApiModel(description = "组件与组件分组模型")
@Entity
@Table(name = "plt_comp_component")
public class ComponentDO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * oid is the row key, and componentOid is a separate 32-character reference; nothing here
     * makes componentOid unique across rows.
     */
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String oid;

    @ApiModelProperty("组件id")
    @Column(name = "PLT_componentOid", columnDefinition = "varchar(32)")
    private String componentOid;

    @ApiModelProperty("组件显示名")
    @Column(name = "PLT_componentDisplayName", columnDefinition = "varchar")
    private String componentDisplayName;

    /**
     * Links the component to its group only by id. No relationship mapping is declared, so loading
     * the group is left to callers.
     */
    @ApiModelProperty("组件分组id")
    @Column(name = "plt_componentGroupOid", columnDefinition = "varchar(32)")
    private String componentGroupOid;

    @ApiModelProperty("组件图标")
    @Column(name = "plt_componentIcon", columnDefinition = "varchar")
    private String componentIcon;

    @ApiModelProperty("组件备注")
    @Column(name = "plt_componentNote", columnDefinition = "varchar")
    private String componentNote;

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getComponentOid() {
        return componentOid;
    }

    public void setComponentOid(String componentOid) {
        this.componentOid = componentOid;
    }

    public String getComponentDisplayName() {
        return componentDisplayName;
    }

    public void setComponentDisplayName(String componentDisplayName) {
        this.componentDisplayName = componentDisplayName;
    }

    public String getComponentGroupOid() {
        return componentGroupOid;
    }

    public void setComponentGroupOid(String componentGroupOid) {
        this.componentGroupOid = componentGroupOid;
    }

    public String getComponentIcon() {
        return componentIcon;
    }

    public void setComponentIcon(String componentIcon) {
        this.componentIcon = componentIcon;
    }

    public String getComponentNote() {
        return componentNote;
    }

    public void setComponentNote(String componentNote) {
        this.componentNote = componentNote;
    }

    /**
     * 最近一次更新时间
     */
    @JsonIgnore
    @Column(name = "plt_lastModifyTime", columnDefinition = "timestamp not null default now()")
    @ApiModelProperty("最近更新时间")
    private Date lastModifyTime = new Date();

    /**
     * 创建时间
     */
    @JsonIgnore
    @ApiModelProperty("创建时间")
    @Column(name = "plt_createtime", columnDefinition = "timestamp")
    private Date createTime;

    /**
     * 最近更新人
     */
    @ApiModelProperty("最近更新人")
    @Column(name = "plt_lastModifier", columnDefinition = "varchar(32)")
    private String lastModifier;

    /**
     * 创建人
     */
    @ApiModelProperty("创建人")
    @Column(name = "plt_creator", columnDefinition = "varchar(32)")
    private String creator;

    public Date getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(Date lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    /**
     * createTime has no default, so rows built with the no-argument constructor carry no creation
     * time until setCreateTime is called.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * lastModifier and creator are 32-character strings, the same width as the id columns.
     */
    public String getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(String lastModifier) {
        this.lastModifier = lastModifier;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Keeps the field defaults: lastModifyTime is the construction instant and every other field
     * is null.
     */
    public ComponentDO() {
    }

    /**
     * Takes nine values and copies each into its field. componentNote is not a parameter, so it
     * stays null until setComponentNote is called. The given lastModifyTime replaces the
     * construction-time default, even when it is null.
     */
    public ComponentDO(String oid, String componentOid,
                       String componentDisplayName, String componentGroupOid,
                       String componentIcon,
                       Date lastModifyTime, Date createTime, String lastModifier, String creator) {
        this.oid = oid;
        this.componentOid = componentOid;
        this.componentDisplayName = componentDisplayName;
        this.componentGroupOid = componentGroupOid;
        this.componentIcon = componentIcon;
        this.lastModifyTime = lastModifyTime;
        this.createTime = createTime;
        this.lastModifier = lastModifier;
        this.creator = creator;
    }
}
