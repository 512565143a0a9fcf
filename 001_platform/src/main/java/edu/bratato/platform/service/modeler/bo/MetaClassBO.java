/*
 * Holds the metadata of a modeled class: its names, type, category, parent class, system flag,
 * package path, zone, app and data-source ids, and its attribute list, which by the field's
 * description also includes inherited attributes. Beyond plain accessors, it can look attributes
 * up by index or by name. extendedAttributes keeps only those whose className equals this class's
 * own, and needTransform flags ItemClasses whose parent is IdItem and every RelationClass.
 * MetaOperationBO extends this type to describe operations, reusing className as the operation
 * name.
 */
package edu.bratato.platform.service.modeler.bo;

import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.domain.modeler.valuetype.ClassType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @description: 类元数据模型
 **/
@ApiModel(description = "包含属性的类元数据模型")
public class MetaClassBO implements Serializable {

    @ApiModelProperty(value = "类的ID")
    private String id;

    /**
     * className is protected so subclasses can use it directly; extendedAttributes compares each
     * attribute's owning class against it.
     */
    @ApiModelProperty(value = "类的英文名. 由于操作也是继承于此结构,因此在表示操作的对象中,此字段即为操作名", example = "UserTest")
    protected String className;

    @ApiModelProperty(value = "类的显示名", example = "测试用户类")
    private String displayName;

    @ApiModelProperty(value = "持久类或动态类，在DWF3.0中此字段将作废", example = "PersistentClass")
    private ClassType classType;

    @ApiModelProperty(value = "表示当前类是实体类、关联类、资源类或是模块类和操作. 在新建关联类和资源类时, 不必填写此字段, 后台会自动填充", example = "ItemClass")
    private ClassCategory classCategory;

    @ApiModelProperty(value = "表示当前类的父类", example = "ItemClass")
    private String parentClass;


    @ApiModelProperty(value = "表示当前类是否是系统类", example = "false")
    private boolean isSystem;    //是否是平台内置

    @ApiModelProperty(value = "状态，目前此字段含义不确定，属于保留字段")
    private Integer state;

    /**
     * Null until setAttributes runs. getAttribute, getAttributeByName and extendedAttributes all
     * read this field directly and throw NullPointerException while it is null.
     */
    @ApiModelProperty(value = "类的所有属性，包括继承而来的属性")
    protected List<MetaAttributeBO> attributes;

    @ApiModelProperty(value = "类的包路径 或 系统操作中插件的路径(或脚本)", example = "edu.bratato.platform.omf.common.org")
    private String packagePath;
    @ApiModelProperty(value = "自定义的域名", example = "CUS")
    private String zoneName;


    /**
     * appId and dataSourceOid start as empty strings, so they read as "" rather than null until
     * set.
     */
    @ApiModelProperty(value = "应用ID，此字段只对module类型的有意义")
    private String appId = "";//self specified !!!

    @ApiModelProperty(value = "数据源oid，对从外部数据源引入的实体类有意义")
    private String dataSourceOid = "";

    @ApiModelProperty(value = "自定义主键")
    private String primaryKey; // self specified primary key

    private static final long serialVersionUID = 1L;

    public String getDataSourceOid() {
        return dataSourceOid;
    }

    public void setDataSourceOid(String dataSourceOid) {
        this.dataSourceOid = dataSourceOid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ClassType getClassType() {
        return classType;
    }

    public void setClassType(ClassType classType) {
        this.classType = classType;
    }

    public ClassCategory getClassCategory() {
        return classCategory;
    }

    public void setClassCategory(ClassCategory classCategory) {
        this.classCategory = classCategory;
    }

    public String getParentClass() {
        return parentClass;
    }

    public void setParentClass(String parentClass) {
        this.parentClass = parentClass;
    }

    /**
     * Because the getter is named getIsSystem, Jackson exposes this flag as the property isSystem.
     */
    public boolean getIsSystem() {
        return isSystem;
    }

    public void setIsSystem(boolean isSystem) { this.isSystem = isSystem; }

    public void setAttributes(List<MetaAttributeBO> attributes) {
        this.attributes = attributes;
    }

    public List<MetaAttributeBO> getAttributes() {
        return attributes;
    }

    public MetaAttributeBO getAttribute(int index) {
        // This is a positional lookup; an index outside 0..size-1 throws IndexOutOfBoundsException
        // from List.get.
        return attributes.get(index);
    }

    public MetaAttributeBO getAttributeByName(String attributeName) {
        // Scans in list order with a case-sensitive equals and returns the first match, so among
        // duplicate names the earlier attribute wins. It returns null when nothing matches, and an
        // attribute whose own name is null throws NullPointerException.
        for(MetaAttributeBO attr: attributes)
            if(attr.getAttributeName().equals(attributeName))
                return attr;
        return null;
    }

    public List<MetaAttributeBO> extendedAttributes() {
        List<MetaAttributeBO> result = new ArrayList<MetaAttributeBO>();
        // Returns a new list. For example, for class UserTest with attributes owned by UserTest,
        // UserTest and ItemClass, it returns the two UserTest ones. An attribute with a null
        // className throws NullPointerException.
        for(MetaAttributeBO attr: attributes)
            if(attr.getClassName().equals(className))
                result.add(attr);
        return result;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Integer getState() {
        return state;
    }

    public void setPackagePath(String packagePath) {
        this.packagePath = packagePath;
    }

    public String getPackagePath() {
        return packagePath;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getZoneName() {
        return zoneName;
    }

    public boolean needTransform(){
        // Examples: ItemClass with parent "IdItem" gives true; ItemClass with a null parent gives
        // false, since the null check runs before equals; RelationClass gives true whatever its
        // parent. A null classCategory throws NullPointerException.
        return (
                (getClassCategory().equals(ClassCategory.ItemClass) && getParentClass() != null && getParentClass().equals("IdItem"))
                 || getClassCategory().equals(ClassCategory.RelationClass)
        );
    }

    public void setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }
}
