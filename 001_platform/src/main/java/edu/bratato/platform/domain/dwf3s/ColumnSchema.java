/*
 * Mutable bean describing one column of an external table. Its flags and type are read by
 * DataSourceUtils when it looks for a primary key or builds a MetaAttributeDO.
 */
package edu.bratato.platform.domain.dwf3s;

import edu.bratato.platform.domain.modeler.valuetype.AttributeValueType;

/**
 * 外部数据表中一列的结构信息.
 */
public class ColumnSchema {

    // 列名
    private String columnName;

    // 列类型对应的属性值类型
    private AttributeValueType attributeValueType;

    // 默认值(数据库中的原始表达式)
    private String defaultValue;

    // 是否可为空
    private boolean isNull;

    // 是否主键
    private boolean primaryKey;

    // 是否自增(identity)列
    private boolean identity;

    // 列注释
    private String remark;

    // 长度
    private Integer length;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * Null when the column's database type has no mapped AttributeValueType. DataSourceUtils then
     * stores a null value type.
     */
    public AttributeValueType getAttributeValueType() {
        return attributeValueType;
    }

    public void setAttributeValueType(AttributeValueType attributeValueType) {
        this.attributeValueType = attributeValueType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * True means the column accepts nulls; it is copied into MetaAttributeDO.setNullable.
     */
    public boolean isNull() {
        return isNull;
    }

    public void setNull(boolean isNull) {
        this.isNull = isNull;
    }

    /**
     * Used by getPrimaryKeyName, which takes the first column that has this flag.
     */
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    /**
     * Copied into MetaAttributeDO.setIsIdentity.
     */
    public boolean isIdentity() {
        return identity;
    }

    public void setIdentity(boolean identity) {
        this.identity = identity;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Boxed, so an unknown length stays null. It is passed unchanged to setValueLength.
     */
    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }
}
