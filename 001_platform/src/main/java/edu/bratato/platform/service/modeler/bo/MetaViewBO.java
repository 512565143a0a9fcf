/*
 * Holds one custom view definition bound to a class: its names, owner, layout content, device and
 * form type, and audit fields recording who created it and who last changed it. Every member is a
 * plain getter or setter with no defaulting or validation, so each field stays null until a caller
 * sets it. The Swagger annotations only describe the fields in generated API documentation.
 */
package edu.bratato.platform.service.modeler.bo;

import edu.bratato.platform.domain.modeler.valuetype.AppFormType;
import edu.bratato.platform.domain.modeler.valuetype.DeviceType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Map;

@ApiModel(description = "自定义视图模型")
public class MetaViewBO {
	/**
	 * Identifier of the view; unlike the other fields, it has no API description.
	 */
	private String oid;
	@ApiModelProperty(value = "此视图绑定的类名", example = "ItemClass")
	private String className;
	/**
	 * Raw Map with no type parameters, so the nested JSON layout holds whatever keys and values
	 * the caller or deserializer supplies, and readers must cast the entries themselves.
	 */
	@ApiModelProperty("视图结构描述信息, json格式")
	private Map content;
	@ApiModelProperty(value = "此视图的拥有者", example = "admin")
	private String owner;
	@ApiModelProperty(value = "视图英文名", example = "Multi")
	private String viewName;
	@ApiModelProperty(value = "视图显示名", example = "单对象浏览")
	private String displayName;
	@ApiModelProperty("视图备注")
	private String note;
	/**
	 * Unlike content, this form is kept as an unparsed JSON string.
	 */
	@ApiModelProperty("DWF3.0表单(JSON格式)")
	private String v3Content;
	@ApiModelProperty("视图的用户ID")
	private String uid;
	/**
	 * Boxed Boolean, so null means not set, as distinct from false; unboxing a null value throws
	 * NullPointerException.
	 */
	@ApiModelProperty("此视图是否拥有缩略图")
	private Boolean hasThumbnail;

	/**
	 * The field starts null here; this class does not assign the 'actPc' default named in the
	 * description.
	 */
	@ApiModelProperty("客户端类型，默认为'actPc'，可填项：'actPc'/'actIpad'/'actIpadH'/'actPhone'/'actPhoneH'")
	private DeviceType deviceType;

	/**
	 * This field also starts null; this class does not assign the 'PC' default named in the
	 * description.
	 */
	@ApiModelProperty("表单类型，默认为'PC'，可填项：'PC'/'Mobile'")
	private AppFormType formType;
	@ApiModelProperty("视图基本配置")
	private String basicInfo;
	@ApiModelProperty("创建人")
	private String creator;
	/**
	 * The creation and last-update times are mutable Date objects stored and returned by
	 * reference, so a caller that changes one changes the value held here.
	 */
	@ApiModelProperty("创建时间")
	private Date createTime;
	@ApiModelProperty("最近更新人")
	private String lastModifier;
	@ApiModelProperty("最近更新时间")
	private Date lastModifyTime;
	@ApiModelProperty("控件批注(JSON格式)")
	private String widgetAnnotation;


	public Date getLastModifyTime() {
		return lastModifyTime;
	}

	public void setLastModifyTime(Date lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

	public String getlastModifier() {
		return lastModifier;
	}

	public void setlastModifier(String lastModifier) {
		this.lastModifier = lastModifier;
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

	public String getClassName() {
		return className;
	}
	
	public void setClassName(String className) {
		this.className = className;
	}
	
	public Map getContent() {
		return content;
	}
	
	public void setContent(Map content) {
		this.content = content;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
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

    public String getV3Content() {
        return v3Content;
    }

    public void setV3Content(String v3Content) {
        this.v3Content = v3Content;
    }

	public String getWidgetAnnotation() {
		return widgetAnnotation;
	}

	public void setWidgetAnnotation(String widgetAnnotation) {
		this.widgetAnnotation = widgetAnnotation;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public Boolean getHasThumbnail() {
		return hasThumbnail;
	}

	public void setHasThumbnail(Boolean hasThumbnail) {
		this.hasThumbnail = hasThumbnail;
	}

	public String getBasicInfo() {
		return basicInfo;
	}

	public void setBasicInfo(String basicInfo) {
		this.basicInfo = basicInfo;
	}
}
