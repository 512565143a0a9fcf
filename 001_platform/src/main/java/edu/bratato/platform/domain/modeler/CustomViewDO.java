/*
 * JPA entity in table PLT_MDL_CustomView for a saved view or form. It holds the owning class name,
 * view name, display name, several content payloads, device and form type enums, a thumbnail,
 * widget annotations and audit fields, all in plain fields with Swagger descriptions. One table
 * serves ordinary views, favourite super controls and components, told apart by their className
 * and viewName values. The no-arg constructor and setters serve full loads and writes. The
 * 15-argument constructor builds the lighter rows used for listings.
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
 * 自定义视图（表单）. className 为 "*" 且 viewName 以 "@SuperControl" 结尾的行是收藏的超级控件,
 * className 为 "Component" 的行是组件.
 */
@ApiModel(description = "自定义视图数据库表模型")
@Entity
@Table(name = "PLT_MDL_CustomView")
public class CustomViewDO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No generator is declared, so the oid must be set before persisting and must fit 32
     * characters.
     */
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    @ApiModelProperty("视图id")
    private String oid;

    /**
     * Super-control and component rows store marker values here instead of a real class name.
     * Filtering by a real class name therefore leaves those rows out.
     */
    @Column(name = "PLT_className", columnDefinition = "varchar(100)")
    @ApiModelProperty("所属类名")
    private String className;

    // DWF2.0 的视图内容（XML）
    @Column(name = "PLT_content", columnDefinition = "text")
    @ApiModelProperty("视图内容(DWF2.0)")
    private String content;

    /**
     * content, phoneContent, v3Content and basicInfo are null on instances built by the projection
     * constructor. Merging such an instance back through JPA writes null over the stored text.
     */
    @Column(name = "PLT_phoneContent", columnDefinition = "text")
    @ApiModelProperty("手机端视图内容")
    private String phoneContent;

    /**
     * Declared as varchar with no length, so owner has no column-level cap, unlike uid at 32
     * characters.
     */
    @Column(name = "PLT_owner", columnDefinition = "varchar")
    @ApiModelProperty("所有者")
    private String owner;

    @Column(name = "PLT_viewName", columnDefinition = "varchar(100)")
    @ApiModelProperty("视图名")
    private String viewName;

    /**
     * Stored as text with no length cap. The projection constructor does fill it, so listing
     * queries still carry each thumbnail.
     */
    @Column(name = "PLT_thumbnail", columnDefinition = "text")
    @ApiModelProperty("缩略图")
    private String thumbnail;

    /**
     * 32-character column, the same width as oid, creator and lastModifier.
     */
    @Column(name = "PLT_uid", columnDefinition = "varchar(32)")
    @ApiModelProperty("用户id")
    private String uid;

    @Column(name = "PLT_v3Content", columnDefinition = "text")
    @ApiModelProperty("视图内容(DWF3.0)")
    private String v3Content;

    @Column(name = "PLT_displayName", columnDefinition = "varchar(100)")
    @ApiModelProperty("显示名")
    private String displayName;

    @Column(name = "PLT_note", columnDefinition = "varchar")
    @ApiModelProperty("备注")
    private String note;

    /**
     * EnumType.STRING stores the constant's name, so renaming a DeviceType constant makes existing
     * rows fail to load. Each name must fit 20 characters.
     */
    @Column(name = "PLT_deviceType", columnDefinition = "varchar(20)")
    @Enumerated(EnumType.STRING)
    @ApiModelProperty("设备类型")
    private DeviceType deviceType;

    /**
     * Uses the same string mapping as deviceType, so AppFormType constant names are the stored
     * values and must stay stable and within 20 characters.
     */
    @Column(name = "PLT_formType", columnDefinition = "varchar(20)")
    @Enumerated(EnumType.STRING)
    @ApiModelProperty("表单类型")
    private AppFormType formType;

    @Column(name = "PLT_basicInfo", columnDefinition = "text")
    @ApiModelProperty("基础信息")
    private String basicInfo;

    @Column(name = "PLT_widgetAnnotation", columnDefinition = "text")
    @ApiModelProperty("控件注释")
    private String widgetAnnotation;

    /**
     * No initial value, unlike the modifyTime fields of AuthItemGroDO and AuthorityItemDO, so it
     * stays null until a caller sets it.
     */
    @Column(name = "plt_modifyTime", columnDefinition = "timestamp")
    @ApiModelProperty("最近更新时间")
    private Date modifyTime;

    /**
     * Also uninitialised, so a view saved without explicit audit values has null createTime as
     * well as null modifyTime.
     */
    @Column(name = "plt_createTime", columnDefinition = "timestamp")
    @ApiModelProperty("创建时间")
    private Date createTime;

    @Column(name = "plt_lastModifier", columnDefinition = "varchar(32)")
    @ApiModelProperty("最近更新人")
    private String lastModifier;

    @Column(name = "plt_creator", columnDefinition = "varchar(32)")
    @ApiModelProperty("创建人")
    private String creator;

    public CustomViewDO() {
    }

    /**
     * Used by the JPQL "select NEW CustomViewDO(...)" projections in CustomViewService and
     * ComponentService; content, phoneContent, v3Content and basicInfo stay null.
     */
    public CustomViewDO(String oid, String className, String widgetAnnotation, DeviceType deviceType,
                        AppFormType formType, String owner, String viewName, String uid, String displayName,
                        String note, Date modifyTime, Date createTime, String lastModifier, String creator,
                        String thumbnail) {
        // JPQL constructor expressions bind arguments by position, so the select lists must follow
        // this parameter order. Note that widgetAnnotation comes third, before deviceType and
        // formType, which differs from the field declaration order.
        this.oid = oid;
        this.className = className;
        this.widgetAnnotation = widgetAnnotation;
        this.deviceType = deviceType;
        this.formType = formType;
        this.owner = owner;
        this.viewName = viewName;
        this.uid = uid;
        this.displayName = displayName;
        this.note = note;
        this.modifyTime = modifyTime;
        this.createTime = createTime;
        this.lastModifier = lastModifier;
        this.creator = creator;
        this.thumbnail = thumbnail;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPhoneContent() {
        return phoneContent;
    }

    public void setPhoneContent(String phoneContent) {
        this.phoneContent = phoneContent;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getV3Content() {
        return v3Content;
    }

    public void setV3Content(String v3Content) {
        this.v3Content = v3Content;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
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

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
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

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }
}
