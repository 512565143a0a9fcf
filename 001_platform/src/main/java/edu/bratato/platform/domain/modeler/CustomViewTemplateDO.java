/*
 * Maps one row of PLT_MDL_CustomViewTemplate to a JPA entity and describes it to Swagger. A row
 * holds a template's names, icon, thumbnail, device and form type, several large text bodies and
 * four audit fields. Because @Id sits on a field, the provider reads and writes the fields
 * directly, so the getters and setters carry no mapping and only serve callers. There are two
 * constructors: a no-argument one the provider uses when it loads full rows, and a
 * thirteen-argument one that builds partial instances.
 */
package edu.bratato.platform.domain.modeler;

import edu.bratato.platform.domain.modeler.valuetype.AppFormType;
import edu.bratato.platform.domain.modeler.valuetype.DeviceType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 视图模板. templateName 唯一（最长32），v3Content 为模板表单内容.
 */
@ApiModel(description = "视图模板模型")
@Entity
@Table(name = "PLT_MDL_CustomViewTemplate")
public class CustomViewTemplateDO implements Serializable {

    /**
     * Fixed at 1 so Java serialization does not derive a UID from the class shape; adding or
     * removing a field does not by itself make previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * No generator is declared, so oid must be set before persist; Hibernate rejects persisting an
     * instance whose oid is null.
     */
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    @ApiModelProperty("模板id")
    private String oid;

    @Column(name = "PLT_templateName", columnDefinition = "varchar(32)")
    @ApiModelProperty("模板名")
    private String templateName;

    @Column(name = "PLT_displayName", columnDefinition = "varchar(32)")
    @ApiModelProperty("模板显示名")
    private String displayName;

    @Column(name = "PLT_icon", columnDefinition = "text")
    @ApiModelProperty("图标")
    private String icon;

    /**
     * columnDefinition is copied verbatim into generated DDL, so this column is a varchar with no
     * declared length.
     */
    @Column(name = "PLT_note", columnDefinition = "varchar")
    @ApiModelProperty("备注")
    private String note;

    /**
     * Stored by constant name, not ordinal. Reordering DeviceType constants is harmless, but
     * renaming one makes rows holding the old name fail to load, and a name longer than 20
     * characters will not fit.
     */
    @Column(name = "PLT_deviceType", columnDefinition = "varchar(20)")
    @Enumerated(EnumType.STRING)
    @ApiModelProperty("设备类型")
    private DeviceType deviceType;

    /**
     * Same name-based storage and 20-character limit as deviceType, applied to AppFormType.
     */
    @Column(name = "PLT_formType", columnDefinition = "varchar(20)")
    @Enumerated(EnumType.STRING)
    @ApiModelProperty("表单类型")
    private AppFormType formType;

    @Column(name = "PLT_v3Content", columnDefinition = "text")
    @ApiModelProperty("模板表单内容")
    private String v3Content;

    @Column(name = "PLT_basicInfo", columnDefinition = "text")
    @ApiModelProperty("基础信息")
    private String basicInfo;

    @Column(name = "PLT_widgetAnnotation", columnDefinition = "text")
    @ApiModelProperty("控件注释")
    private String widgetAnnotation;

    @Column(name = "PLT_thumbnail", columnDefinition = "text")
    @ApiModelProperty("缩略图")
    private String thumbnail;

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
     * JPA needs a no-argument constructor, and Java stops supplying one once another constructor
     * is declared, so this one must stay.
     */
    public CustomViewTemplateDO() {
    }

    /**
     * Used by the JPQL "select NEW CustomViewTemplateDO(...)" projection in
     * CustomViewTemplateService; v3Content and basicInfo stay null.
     */
    public CustomViewTemplateDO(String oid, String icon, String widgetAnnotation, DeviceType deviceType,
                                AppFormType formType, String templateName, String displayName, String note,
                                Date lastModifyTime, Date createTime, String lastModifier, String creator,
                                String thumbnail) {
        // Parameters arrive in a different order from the field declarations, and eleven of the
        // thirteen are String or Date. A projection that lists templateName second would therefore
        // compile and run but store it in icon, and swapping the two dates swaps create and modify
        // times silently.
        this.oid = oid;
        this.icon = icon;
        this.widgetAnnotation = widgetAnnotation;
        this.deviceType = deviceType;
        this.formType = formType;
        this.templateName = templateName;
        this.displayName = displayName;
        this.note = note;
        this.lastModifyTime = lastModifyTime;
        this.createTime = createTime;
        this.lastModifier = lastModifier;
        this.creator = creator;
        // An instance built here is not managed by the persistence context; passing it to merge
        // copies every field over the stored row, including the two this constructor never sets.
        this.thumbnail = thumbnail;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public AppFormType getFormType() {
        return formType;
    }

    public void setFormType(AppFormType formType) {
        this.formType = formType;
    }

    /**
     * Returns null for instances made by the thirteen-argument constructor, whatever the stored
     * row contains.
     */
    public String getV3Content() {
        return v3Content;
    }

    public void setV3Content(String v3Content) {
        this.v3Content = v3Content;
    }

    public String getBasicInfo() {
        return basicInfo;
    }

    public void setBasicInfo(String basicInfo) {
        this.basicInfo = basicInfo;
    }

    public String getWidgetAnnotation() {
        return widgetAnnotation;
    }

    public void setWidgetAnnotation(String widgetAnnotation) {
        this.widgetAnnotation = widgetAnnotation;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Returns the field's own mutable Date, so a caller calling setTime on it changes this entity
     * as well.
     */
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
