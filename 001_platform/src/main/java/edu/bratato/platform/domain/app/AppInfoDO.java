/*
 * JPA entity for one application row. The row holds its names, images, start page, title, JSON
 * extension settings, modification time, default operation and form type. The type is kept as the
 * text name of an AppFormType constant, and its accessors convert between that text and the enum.
 * The images are raw bytes in PostgreSQL bytea columns.
 */
package edu.bratato.platform.domain.app;

import edu.bratato.platform.domain.modeler.valuetype.AppFormType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 应用信息. 每个应用对应授权项 "APP_" + appName.
 */
@ApiModel(description = "应用信息模型")
@Entity
@Table(name = "PLT_MDL_AppInfo")
public class AppInfoDO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "PLT_id", columnDefinition = "varchar(32)")
    @ApiModelProperty("应用id")
    private String id;

    @Column(name = "PLT_appName", columnDefinition = "varchar(255)")
    @ApiModelProperty(value = "应用英文名", example = "default")
    private String appName;

    /**
     * Whole image bytes are kept in the entity. The getter returns the stored array itself.
     */
    @Column(name = "PLT_icon", columnDefinition = "bytea")
    @ApiModelProperty("应用图标")
    private byte[] icon;

    @Column(name = "PLT_logo", columnDefinition = "bytea")
    @ApiModelProperty("应用logo")
    private byte[] logo;

    @Column(name = "PLT_note", columnDefinition = "varchar(255)")
    @ApiModelProperty("备注")
    private String note;

    /**
     * Free text of up to 255 characters; no URL format is checked here.
     */
    @Column(name = "PLT_startPageURL", columnDefinition = "varchar(255)")
    @ApiModelProperty("起始页url")
    private String startPageURL;

    @Column(name = "PLT_title", columnDefinition = "varchar(255)")
    @ApiModelProperty("tab标签标题")
    private String title;

    // JSON text, e.g. {"logoImg": "data:image/png;base64,...", "cssName": ..., "extendCss": ...}
    @Column(name = "PLT_extConfig", columnDefinition = "text")
    @ApiModelProperty("扩展配置(JSON)")
    private String extConfig;

    /**
     * Starts as the time the object was built. Loading a row replaces it with the stored value.
     * Nothing in this class refreshes it on update, so changes need setModifyTime.
     */
    @Column(name = "PLT_modifyTime", columnDefinition = "timestamp")
    @ApiModelProperty("修改时间")
    private Date modifyTime = new Date();

    /**
     * Has the same 32-character width as an id column.
     */
    @Column(name = "PLT_defaultOpr", columnDefinition = "varchar(32)")
    @ApiModelProperty("默认操作id")
    private String defaultOpr;

    /**
     * Kept as the AppFormType constant name in a String field, because AppInfoDao.getByType binds
     * the JPQL parameter :type as a String (type.toString()). The accessors use AppFormType.
     */
    @Column(name = "PLT_type", columnDefinition = "varchar(20)")
    @ApiModelProperty(value = "应用类型", example = "PC")
    private String type;

    /**
     * JPA requires a no-argument constructor to build instances when loading rows.
     */
    public AppInfoDO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public byte[] getLogo() {
        return logo;
    }

    public void setLogo(byte[] logo) {
        this.logo = logo;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getStartPageURL() {
        return startPageURL;
    }

    public void setStartPageURL(String startPageURL) {
        this.startPageURL = startPageURL;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getExtConfig() {
        return extConfig;
    }

    public void setExtConfig(String extConfig) {
        this.extConfig = extConfig;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getDefaultOpr() {
        return defaultOpr;
    }

    public void setDefaultOpr(String defaultOpr) {
        this.defaultOpr = defaultOpr;
    }

    /**
     * The stored text must equal a constant name exactly, case included. Otherwise valueOf throws
     * IllegalArgumentException. An unset type returns null.
     */
    public AppFormType getType() {
        return type == null ? null : AppFormType.valueOf(type);
    }

    /**
     * Uses name() rather than toString(), so the stored text is the constant name even if the enum
     * overrides toString.
     */
    public void setType(AppFormType type) {
        this.type = type == null ? null : type.name();
    }
}
