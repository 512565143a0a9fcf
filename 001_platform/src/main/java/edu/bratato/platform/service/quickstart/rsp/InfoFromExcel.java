/*
 * Response bean describing an uploaded spreadsheet as a whole. It holds a uuid, workbook-wide
 * defaults for taking class names from the first row and display names from the second row, the
 * list of supported field types, and one InfoFromSheet per sheet. The accessors only store and
 * return values with no checks, so the Boolean flags may be null and lists are kept exactly as
 * passed in.
 */
package edu.bratato.platform.service.quickstart.rsp;

import java.util.List;

public class InfoFromExcel {

    /**
     * Identifier carried with the parsed result. Nothing in this class reads or generates it.
     */
    String uuid;

    //是否使用第一行为类名默认值
    Boolean useFirstRowAsClassName;

    //是否使用第二行为中文显示名默认值
    Boolean useSecondRowAsDisplayName;

    //支持字段类型
    List<String> allSupportTypes;

    //所有sheet的信息(一个sheet对应一个类)
    List<InfoFromSheet> allSheetInfo;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Boolean getUseFirstRowAsClassName() {
        return useFirstRowAsClassName;
    }

    public void setUseFirstRowAsClassName(Boolean useFirstRowAsClassName) {
        this.useFirstRowAsClassName = useFirstRowAsClassName;
    }

    public Boolean getUseSecondRowAsDisplayName() {
        return useSecondRowAsDisplayName;
    }

    public void setUseSecondRowAsDisplayName(Boolean useSecondRowAsDisplayName) {
        this.useSecondRowAsDisplayName = useSecondRowAsDisplayName;
    }

    public List<String> getAllSupportTypes() {
        return allSupportTypes;
    }

    public void setAllSupportTypes(List<String> allSupportTypes) {
        this.allSupportTypes = allSupportTypes;
    }

    public List<InfoFromSheet> getAllSheetInfo() {
        return allSheetInfo;
    }

    public void setAllSheetInfo(List<InfoFromSheet> allSheetInfo) {
        this.allSheetInfo = allSheetInfo;
    }
}
