/*
 * JPA entity for one attribute definition in PLT_MDL_MetaAttribute: its name, display name,
 * default value, value type and length, category, and flags for nullability, primary key and
 * identity. The class holds only state: each accessor reads or writes one field, and nothing here
 * checks that the flags, valueType and valueLength fit together. Field initialisers set the
 * defaults of a new instance, and those defaults are written if the caller never changes them:
 * nullable is true, the key and identity flags are false, and modifyTime is the moment of
 * construction.
 */
package edu.bratato.platform.domain.modeler;

import edu.bratato.platform.domain.modeler.valuetype.AttributeCategory;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * 属性库中的属性定义. 属性按名称共享, 与类的绑定关系见 ClassToAttributeDO.
 */
@Entity
@Table(name = "PLT_MDL_MetaAttribute")
public class MetaAttributeDO implements Serializable {

    /**
     * The serialization version is explicit, so Java serialization does not derive a version from
     * the class shape, and instances stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    // No generator: the DAO assigns a UUID unless the caller keeps its own oid.
    @Id
    @Column(name = "PLT_oid", columnDefinition = "varchar(32)")
    private String id;

    //  属性名称
    @Column(name = "PLT_attributeName", columnDefinition = "varchar(100)")
    private String attributeName;

    //  属性显示名称
    @Column(name = "PLT_displayName", columnDefinition = "varchar(100)")
    private String displayName;

    //  属性默认值
    @Column(name = "PLT_defaultValue", columnDefinition = "text")
    private String defaultValue;

    //  属性值类型 (AttributeValueType 的名称或插件类型名)
    @Column(name = "PLT_valueType", columnDefinition = "varchar(50)")
    private String valueType;

    //  属性值长度
    @Column(name = "PLT_valueLength")
    private Integer valueLength;

    //  属性是否可空
    @Column(name = "PLT_nullable")
    private Boolean nullable = true;

    //  属性类别: 常量或变量
    @Column(name = "PLT_attributeCategory", columnDefinition = "varchar(20)")
    @Enumerated(EnumType.STRING)
    private AttributeCategory attributeCategory;

    //  属性是否是主键
    @Column(name = "PLT_isPrimaryKey")
    private Boolean isPrimaryKey = false;

    //  属性是否自增
    @Column(name = "PLT_isIdentity")
    private Boolean isIdentity = false;

    //  修改时间
    @Column(name = "plt_modifytime", columnDefinition = "timestamp default now()")
    private Date modifyTime = new Date();

    /**
     * JPA needs this no-argument constructor to build instances from rows. It leaves the
     * initialiser defaults in place, including a modifyTime equal to the construction moment.
     */
    public MetaAttributeDO() {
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

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        // The default is kept as a string in an unbounded text column, separate from whatever
        // valueType names.
        this.defaultValue = defaultValue;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public Integer getValueLength() {
        return valueLength;
    }

    public void setValueLength(Integer valueLength) {
        // A null length is stored as SQL NULL, not 0.
        this.valueLength = valueLength;
    }

    public Boolean getNullable() {
        return nullable;
    }

    public void setNullable(Boolean nullable) {
        // A null passed here is stored as NULL; the true from the field initialiser is not
        // restored.
        this.nullable = nullable;
    }

    public AttributeCategory getAttributeCategory() {
        return attributeCategory;
    }

    public void setAttributeCategory(AttributeCategory attributeCategory) {
        // The category is persisted by constant name (EnumType.STRING). Renaming an
        // AttributeCategory constant leaves older rows with a name that no longer maps to a
        // constant, while reordering the constants has no effect.
        this.attributeCategory = attributeCategory;
    }

    public Boolean getIsPrimaryKey() {
        return isPrimaryKey;
    }

    public void setIsPrimaryKey(Boolean isPrimaryKey) {
        // Like nullable, this flag is boxed and starts false; a null passed in is stored as NULL.
        this.isPrimaryKey = isPrimaryKey;
    }

    public Boolean getIsIdentity() {
        return isIdentity;
    }

    public void setIsIdentity(Boolean isIdentity) {
        // This flag is boxed too and starts false; null is stored as NULL.
        this.isIdentity = isIdentity;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        // modifyTime is set only when the object is constructed and nothing here refreshes it. An
        // updated attribute keeps its construction time unless a new value is set here.
        this.modifyTime = modifyTime;
    }
}
