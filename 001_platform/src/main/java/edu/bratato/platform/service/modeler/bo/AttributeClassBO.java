/*
 * One attribute inside a view-layout group, carrying its display name, default value, nullability,
 * value type and length. Its natural ordering is by order, so a group's list of these sorts by
 * position.
 */
package edu.bratato.platform.service.modeler.bo;

/**
 * 视图布局分组中的一个属性. Sorted by order (ascending); callers always set order.
 */
public class AttributeClassBO implements Comparable<AttributeClassBO> {
    private String attributeName;
    /**
     * The attribute's position within its group. compareTo relies on it being non-null.
     */
    private Integer order;
    private String displayName;
    private String defaultValue;
    private Boolean nullable;
    private String valueType;
    private Integer valueLength;

    /**
     * Integer.compare unboxes both orders, so a null order on either side throws
     * NullPointerException instead of sorting. Equal orders compare as 0 even when the attributes
     * differ.
     */
    @Override
    public int compareTo(AttributeClassBO other) {
        return Integer.compare(order, other.order);
    }

    public String getAttributeName() {
        return attributeName;
    }

    public void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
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

    public Boolean getNullable() {
        return nullable;
    }

    public void setNullable(Boolean nullable) {
        this.nullable = nullable;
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
        this.valueLength = valueLength;
    }
}
