/*
 * Holds the metadata of one attribute of a modeled class: its names, value type and length,
 * nullability, default value, owning class name, resource binding, and how it shows in forms,
 * tables and query boxes. Each field has a plain getter and setter with no validation, and Swagger
 * annotations document each field for the API description. Several fields start with defaults
 * (Variable category, nullable, visible, editable, shown in forms, order 100), so a freshly built
 * instance is a visible, editable, optional variable attribute. MetaClassBO keeps a list of these
 * and matches them by attributeName and className.
 */
package edu.bratato.platform.service.modeler.bo;

import edu.bratato.platform.domain.modeler.valuetype.AttributeCategory;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;

/**
 * @description: 属性元信息
 **/
@ApiModel(description = "属性元信息")
public class MetaAttributeBO implements Serializable {
    /**
     * Java serialization only checks the field named serialVersionUID, declared further down, so
     * this constant plays no part in it.
     */
    private static final long serid = 1L;

    /**
     * Gives id the JPA column name PLT_oid; the blank line after it does not detach the
     * annotation, so it still applies to id.
     */
    @Column(name = "PLT_oid")

    @ApiModelProperty(value = "属性的ID")
    private String id;
    @ApiModelProperty(value = "属性英文名", example = "actorId")
    private String attributeName;
    @ApiModelProperty(value = "属性显示名, 一般为中文", example = "任务执行人")
    private String displayName;
    /**
     * A new attribute counts as a Variable unless its category is set explicitly.
     */
    @ApiModelProperty(value = "枚举类型: 表示此属性是常量还是变量", example = "Variable")
    private AttributeCategory attributeCategory = AttributeCategory.Variable;
    @ApiModelProperty(value = "枚举类型: 字段取值类型", example = "String")
    private String valueType;
    @ApiModelProperty(value = "字段取值最大字节长度", example = "50")
    private Integer valueLength;
    /**
     * This is a boxed Boolean, so besides its true default it can be set to null, and callers
     * reading it must handle that.
     */
    @ApiModelProperty(value = "表示此属性是否可空", example = "true")
    private Boolean nullable = true;
    @ApiModelProperty(value = "此属性的默认值", example = "0")
    private String defaultValue;

    @ApiModelProperty(value = "属性所绑定的类名", example = "ItemClass")
    private String className;

    /**
     * visible and editable are primitive booleans defaulting to true, so unlike the Boolean flags
     * around them they can never be null.
     */
    @ApiModelProperty("是否可见")
    private boolean visible = true;
    @ApiModelProperty("是否可编辑")
    private boolean editable = true;
    @ApiModelProperty("What's this?")
    private String viewControl;
    /**
     * isUnique and isPrimaryKey both start false and, being boxed, may be set to null.
     */
    @ApiModelProperty("是否唯一")
    private Boolean isUnique = false;

    @ApiModelProperty("是否为主键")
    private Boolean isPrimaryKey = false;

    /**
     * A null value means "no resource binding"; isRscBinding tests exactly this field.
     */
    @ApiModelProperty("绑定的资源对象的OID")
    private String rscBindingOid = null;

    @ApiModelProperty("指定用户在指定类该属性上被禁止的权限")
    private List<String> restrictedAccess;

    @ApiModelProperty("此属性绑定的默认控件")
    private String defaultComponent;

    @ApiModelProperty("属性字典")
    private String attrDict;

    /**
     * These defaults place a new attribute in forms but not in list tables or query boxes.
     */
    @ApiModelProperty(value = "此属性是否在表单控件中默认展示", example = "true")
    private Boolean isInForm = true;
    @ApiModelProperty(value = "此属性是否在列表中默认展示", example = "false")
    private Boolean isInTable = false;
    @ApiModelProperty(value = "此属性是否在查询框中默认展示", example = "false")
    private Boolean isInQueryBox = false;
    @ApiModelProperty("此属性在查询框中的显示方式")
    private String queryBoxDisplayType;
    /**
     * New attributes get order 100 unless a caller sets another value.
     */
    @ApiModelProperty("属性排序")
    private Integer order = 100;
    @ApiModelProperty("备注")
    private String note;
    /**
     * This is the version Java serialization checks; changing it makes previously serialized
     * instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 返回是否定义了属性的绑定资源
     *
     * @return boolean
     */
    public boolean isRscBinding() {
        // Any non-null oid counts as bound, including an empty string: rscBindingOid "" returns
        // true, and only null returns false.
        return rscBindingOid != null;
    }

    public List<String> getRestrictedAccess() {
        return restrictedAccess;
    }

    public void setRestrictedAccess(List<String> restrictedAccess) {
        this.restrictedAccess = restrictedAccess;
    }

    public String getRscBindingOid() {
        return rscBindingOid;
    }

    public void setRscBindingOid(String rscBindingOid) {
        this.rscBindingOid = rscBindingOid;
    }

    public Integer getValueLength() {
        return valueLength;
    }

    public void setValueLength(Integer valueLength) {
        this.valueLength = valueLength;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public AttributeCategory getAttributeCategory() {
        return attributeCategory;
    }

    public void setAttributeCategory(AttributeCategory attributeCategory) {
        this.attributeCategory = attributeCategory;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * This accepts null, which replaces the true default, so getNullable can later return null.
     */
    public void setNullable(Boolean nullable) {

        this.nullable = nullable;
    }

    public Boolean getNullable() {
        return nullable;
    }


    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setViewControl(String viewControl) {
        this.viewControl = viewControl;
    }

    public String getViewControl() {
        return viewControl;
    }

    /**
     * Following the getIsX/setIsX naming, Jackson exposes this flag under the property name
     * isUnique; the same applies to isPrimaryKey, isInForm, isInTable and isInQueryBox.
     */
    public void setIsUnique(Boolean isUnique) {
        this.isUnique = isUnique;
    }

    public Boolean getIsUnique() {
        return isUnique;
    }

    public Boolean getIsPrimaryKey() {
        return isPrimaryKey;
    }

    public void setIsPrimaryKey(Boolean isPrimaryKey) {
        this.isPrimaryKey = isPrimaryKey;
    }

    public void setDefaultComponent(String defaultComponent) {
        this.defaultComponent = defaultComponent;
    }

    public String getDefaultComponent() {
        return this.defaultComponent;
    }

    public void setAttrDict(String attrDict) {
        this.attrDict = attrDict;
    }

    public String getAttrDict() {
        return attrDict;
    }

    public void setIsInForm(Boolean isInForm) {
        this.isInForm = isInForm;
    }

    public Boolean getIsInForm() {
        return isInForm;
    }

    public void setIsInTable(Boolean isInTable) {
        this.isInTable = isInTable;
    }

    public Boolean getIsInTable() {
        return isInTable;
    }

    public void setIsInQueryBox(Boolean isInQueryBox) {
        this.isInQueryBox = isInQueryBox;
    }

    public Boolean getIsInQueryBox() {
        return isInQueryBox;
    }

    public void setQueryBoxDisplayType(String queryBoxDisplayType) {
        this.queryBoxDisplayType = queryBoxDisplayType;
    }

    public String getQueryBoxDisplayType() {
        return queryBoxDisplayType;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }
}
