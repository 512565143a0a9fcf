/*
 * Describes one spreadsheet column both as read and as confirmed: the raw first two rows and a
 * derived pinyin string sit beside the attribute name, display name, data type and use flag, and
 * index ties the description back to the column's position.
 */
package edu.bratato.platform.service.quickstart.rsp;

public class InfoFromColumn {

    //第一行数据(属性名)
    String firstRowData;

    //第二行数据(中文显示名)
    String secondRowData;

    //第一行数据的拼音
    String firstRowDataPinyin;

    //用户确认的属性英文名
    String attributeName;

    //用户确认的中文显示名
    String displayName;

    //数据类型
    String dataType;

    //是否使用当前列
    Boolean useThisColumn;

    //列号，从0开始
    Integer index;

    /**
     * Every field is a String or a boxed value that stays null until set.
     */
    public String getFirstRowData() {
        return firstRowData;
    }

    public void setFirstRowData(String firstRowData) {
        this.firstRowData = firstRowData;
    }

    public String getSecondRowData() {
        return secondRowData;
    }

    public void setSecondRowData(String secondRowData) {
        this.secondRowData = secondRowData;
    }

    public String getFirstRowDataPinyin() {
        return firstRowDataPinyin;
    }

    public void setFirstRowDataPinyin(String firstRowDataPinyin) {
        this.firstRowDataPinyin = firstRowDataPinyin;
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

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Boxed, so it is null when not sent; unboxing it in a condition then throws
     * NullPointerException.
     */
    public Boolean getUseThisColumn() {
        return useThisColumn;
    }

    public void setUseThisColumn(Boolean useThisColumn) {
        this.useThisColumn = useThisColumn;
    }

    /**
     * Zero-based, so the third column has index 2; null when unset.
     */
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
