/*
 * Bean describing one spreadsheet sheet, which maps to one class. It holds the sheet name, a flag
 * for whether the sheet is used, the class and display names, the zone, a tree flag, the
 * per-column definitions and the row data. Plain getters and setters with no validation, so any
 * field, including the Boolean wrappers, can be null.
 */
package edu.bratato.platform.service.quickstart.rsp;

import java.util.List;
import java.util.Map;

public class InfoFromSheet {

    //sheet的名称
    String sheetName;

    //是否使用当前sheet
    Boolean useThisSheet;

    //类名
    String className;

    //中文显示名
    String displayName;

    //所属分区
    String zoneName;

    //是否为树结构
    Boolean isTree;

    //单个类的各列信息
    List<InfoFromColumn> infoFromColumnList;

    //单个类实例对象的数据
    List<Map<String, Object>> objectsData;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public Boolean getUseThisSheet() {
        return useThisSheet;
    }

    public void setUseThisSheet(Boolean useThisSheet) {
        this.useThisSheet = useThisSheet;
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

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public Boolean getIsTree() {
        return isTree;
    }

    /**
     * The parameter is named tree but it writes the isTree field, which getIsTree returns.
     */
    public void setIsTree(Boolean tree) {
        isTree = tree;
    }

    public List<InfoFromColumn> getInfoFromColumnList() {
        return infoFromColumnList;
    }

    public void setInfoFromColumnList(List<InfoFromColumn> infoFromColumnList) {
        this.infoFromColumnList = infoFromColumnList;
    }

    /**
     * Each map holds one object instance's data with String keys. The list order is whatever the
     * setter was given.
     */
    public List<Map<String, Object>> getObjectsData() {
        return objectsData;
    }

    public void setObjectsData(List<Map<String, Object>> objectsData) {
        this.objectsData = objectsData;
    }
}
