/*
 * Describes how one attribute belongs to one class in the modeler: its name and display name,
 * default value, storage type and length, key and nullability flags, and how forms, tables and
 * query boxes show it. Each row is keyed by a caller-supplied string id and otherwise only carries
 * data, and the getters and setters read and write fields directly without checks. Fields start
 * with defaults: visible, editable, nullable, in form and in table are true; unique, primary key
 * and identity are false; order is 100; the modify time is the construction instant. The
 * no-argument constructor keeps these defaults and the full constructor replaces them.
 */
package edu.bratato.platform.domain.modeler;

import com.fasterxml.jackson.annotation.JsonIgnore;

import edu.bratato.platform.domain.modeler.valuetype.AttributeCategory;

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
 * Class与其属性的映射关系
 */

@Entity
@Table( name = "PLT_MDL_R_Class2Attribute")
public class ClassToAttributeDO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is a 32-character string with no generator. It must be assigned, through setId or the
     * full constructor, before the row is saved.
     */
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    //  Class 名称
    @Column(name = "PLT_className", columnDefinition = "varchar(100)")
    private String className;

    //  属性名称
    @Column(name = "PLT_attributeName", columnDefinition = "varchar(100)")
    private String attributeName;

    //  属性显示名称
    @Column(name = "PLT_displayName", columnDefinition = "varchar(50)")
    private String displayName;

    //  属性默认值
    @Column(name = "PLT_defaultValue", columnDefinition = "text")
    private String defaultValue;

    //  是否可见
    @Column(name = "PLT_visible")
    private boolean visible = true;

    //  是否可编辑
    @Column(name = "PLT_editable")
    private boolean editable = true;

    /**
     * Unlike visible and editable above, this is a wrapper Boolean, so it can be null. The
     * initializer makes it false for rows built with the no-argument constructor.
     */
    @Column(name = "PLT_isUnique")
    private Boolean isUnique = false;

    //  视图控件
    @Column(name = "PLT_viewControl", columnDefinition = "varchar(50)")
    private String viewControl;

    //  修改时间
    @JsonIgnore
    @Column(name = "plt_modifytime", columnDefinition = "timestamp not null default now()")
    @ApiModelProperty(value = "更新时间")
    private Date modifyTime = new Date();

    //  属性类别
    @ApiModelProperty(value = "枚举类型: 表示此属性是常量还是变量", example = "Variable")
    @Column(name = "PLT_attributeCategory", columnDefinition = "varchar(20)")
    @Enumerated(EnumType.STRING)
    private AttributeCategory attributeCategory;

    //  属性值类型
    @ApiModelProperty(value = "枚举类型: 字段取值类型", example = "String")
    @Column(name = "PLT_valueType", columnDefinition = "varchar(20)")
    private String valueType;

    //  属性值长度
    @ApiModelProperty(value = "字段取值最大字节长度", example = "50")
    @Column(name = "PLT_valueLength")
    private Integer valueLength;

    // 属性是否可空
    @ApiModelProperty(value = "表示此属性是否可空", example = "true")
    @Column(name = "PLT_nullable")
    private Boolean nullable = true;

    // 属性是否是主键
    @ApiModelProperty(value = "此属性是否为主键", example = "false")
    @Column(name = "PLT_isPrimaryKey")
    private Boolean isPrimaryKey = false;

    // 属性是否自增
    @ApiModelProperty(value = "此属性是否自增", example = "false")
    @Column(name = "PLT_isIdentity")
    private Boolean isIdentity = false;

    /*
    属性默认绑定组件
     */
    @ApiModelProperty("此属性绑定的默认控件")
    @Column(name = "PLT_defaultComponent", columnDefinition = "varchar(100)")
    private String defaultComponent;

    /*
    属性字典
     */
    @ApiModelProperty("属性字典")
    @Column(name = "PLT_attrDict", columnDefinition = "varchar")
    private String attrDict;

    // 属性是否在表单默认存在
    @ApiModelProperty(value = "此属性是否在表单控件中默认展示", example = "true")
    @Column(name = "PLT_isInForm")
    private Boolean isInForm = true;

    // 属性是否在列表中存在
    @ApiModelProperty(value = "此属性是否在列表中默认展示", example = "true")
    @Column(name = "PLT_isInTable")
    private Boolean isInTable = true;

    // 属性是否在查询框中默认存在
    @ApiModelProperty(value = "此属性是否在查询框中默认展示", example = "false")
    @Column(name = "PLT_isInQueryBox")
    private Boolean isInQueryBox;

    // 查询框中的显示方式
    @ApiModelProperty("此属性在查询框中的显示方式")
    @Column(name = "PLT_queryBoxDisplayType", columnDefinition = "varchar")
    private String queryBoxDisplayType;

    // 排序
    @ApiModelProperty("属性排序")
    @Column(name = "PLT_order", columnDefinition = "integer")
    private Integer order = 100;

    // 备注
    @ApiModelProperty("备注")
    @Column(name = "PLT_note", columnDefinition = "varchar")
    private String note;

    /**
     * Used for blank rows: every field keeps its declared default, and isInQueryBox, which has no
     * default, stays null.
     */
    public ClassToAttributeDO() {
    }

    /**
     * Assigns all 24 fields straight from its arguments in declaration order, so every initializer
     * default is overwritten. A null modifyTime or a null Boolean flag is stored as null rather
     * than falling back to its default.
     */
    public ClassToAttributeDO(String oid, String className, String attributeName, String displayName,
                              String defaultValue, boolean visible, boolean editable, Boolean isUnique,
                              String viewControl, Date modifyTime, AttributeCategory attributeCategory,
                              String valueType, Integer valueLength, Boolean nullable, Boolean isPrimaryKey,
                              Boolean isIdentity, String defaultComponent, String attrDict, Boolean isInForm,
                              Boolean isInTable, Boolean isInQueryBox, String queryBoxDisplayType, Integer order,
                              String note) {
        // The parameter is named oid, but it fills the id field, which is mapped to column
        // PLT_oid.
        this.id = oid;
        this.className = className;
        this.attributeName = attributeName;
        this.displayName = displayName;
        this.defaultValue = defaultValue;
        // visible and editable are primitives, so these two can never be null. Passing false is
        // the only way to clear them through this constructor.
        this.visible = visible;
        this.editable = editable;
        this.isUnique = isUnique;
        this.viewControl = viewControl;
        // The value passed here replaces the construction-time timestamp, so a caller copying a
        // row keeps that row's modify time.
        this.modifyTime = modifyTime;
        // Stored by constant name through EnumType.STRING in a 20-character column, so renaming an
        // AttributeCategory constant means existing rows no longer match it.
        this.attributeCategory = attributeCategory;
        // Unlike attributeCategory, valueType is a free string, so any text is accepted; nothing
        // here checks it against a list of types.
        this.valueType = valueType;
        // Documented in the API model as the maximum byte length, for example 50.
        this.valueLength = valueLength;
        this.nullable = nullable;
        this.isPrimaryKey = isPrimaryKey;
        this.isIdentity = isIdentity;
        this.defaultComponent = defaultComponent;
        this.attrDict = attrDict;
        this.isInForm = isInForm;
        this.isInTable = isInTable;
        // isInQueryBox has no field initializer, so it is null, not false, unless it is set here
        // or through setIsInQueryBox.
        this.isInQueryBox = isInQueryBox;
        this.queryBoxDisplayType = queryBoxDisplayType;
        this.order = order;
        this.note = note;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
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

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Reads the primitive through getVisible rather than isVisible. Bean tools accept the get form
     * for booleans, so the property is still named visible.
     */
    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public String getViewControl() {
        return viewControl;
    }

    public void setViewControl(String viewControl) {
        this.viewControl = viewControl;
    }

    /**
     * The accessor pair is named getIsUnique/setIsUnique, so bean-based tools such as Jackson see
     * a property called isUnique, not unique.
     */
    public void setIsUnique(Boolean isUnique) {this.isUnique = isUnique; }

    public Boolean getIsUnique() { return this.isUnique; }



    /**
     * nullable starts as true, so a caller must pass false explicitly to record that the attribute
     * rejects nulls.
     */
    public void setNullable(Boolean nullable) {
        this.nullable = nullable;
    }

    public Boolean getNullable() {
        return nullable;
    }

    public void setIsPrimaryKey(Boolean isPrimaryKey) {
        this.isPrimaryKey = isPrimaryKey;
    }

    public Boolean getIsPrimaryKey() {
        return isPrimaryKey;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    /**
     * The parameter is named identity, but it sets isIdentity, and bean tools see the property as
     * isIdentity.
     */
    public void setIsIdentity(Boolean identity) {
        isIdentity = identity;
    }

    public Boolean getIsIdentity() {
        return isIdentity;
    }

    public AttributeCategory getAttributeCategory() {
        return attributeCategory;
    }

    public void setAttributeCategory(AttributeCategory attributeCategory) {
        this.attributeCategory = attributeCategory;
    }

    public Integer getValueLength() {
        return valueLength;
    }

    public void setValueLength(Integer valueLength) {
        this.valueLength = valueLength;
    }

    public void setDefaultComponent(String defaultComponent) {
        this.defaultComponent = defaultComponent;
    }

    /**
     * defaultComponent holds the default bound control in up to 100 characters. viewControl is a
     * separate 50-character column.
     */
    public String getDefaultComponent() {
        return defaultComponent;
    }

    /**
     * attrDict is an unbounded varchar column that holds whatever string the caller supplies; its
     * format is not interpreted here.
     */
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

    public void setIsInTable(Boolean isInTable) { this.isInTable = isInTable;}

    public Boolean getIsInTable() { return isInTable;}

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

    /**
     * Returns 100 for new instances; the full constructor may replace that with null.
     */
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
        return this.note;
    }

}
