/*
 * Describes one spreadsheet column as a model attribute. release makes sure that attribute exists
 * and is bound to its class, and records the outcome in a new ReleaseInfo. ClassInfo sets
 * className and alreadyAttributeNameList before calling release. The import step later reads
 * columnIndex, dataType and the release success to decide which cells to load.
 */
package edu.bratato.platform.service.quickstart.components.release;

import edu.bratato.platform.domain.modeler.MetaAttributeDO;
import edu.bratato.platform.service.quickstart.components.release.components.ReleaseInfo;
import edu.bratato.platform.service.quickstart.components.release.components.ReleaseUtils;

import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;

public class AttrInfo {

    /**
     * Key for attribute lookup by name alone, not scoped to the class.
     */
    String attributeName;

    String displayName;

    /**
     * Type name compared with any existing attribute's value type, and later used to parse cells.
     */
    String dataType;

    /**
     * Null until release, which replaces it on every call.
     */
    ReleaseInfo releaseInfo;

    String className;

    // 类中已有的属性名
    List<String> alreadyAttributeNameList;

    /**
     * The sheet column this attribute's values are read from during import.
     */
    Integer columnIndex;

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

    public ReleaseInfo getReleaseInfo() {
        return releaseInfo;
    }

    public void setReleaseInfo(ReleaseInfo releaseInfo) {
        this.releaseInfo = releaseInfo;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public List<String> getAlreadyAttributeNameList() {
        return alreadyAttributeNameList;
    }

    public void setAlreadyAttributeNameList(List<String> alreadyAttributeNameList) {
        this.alreadyAttributeNameList = alreadyAttributeNameList;
    }

    public Integer getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(Integer columnIndex) {
        this.columnIndex = columnIndex;
    }

    public void release() {
        releaseInfo = new ReleaseInfo();
        releaseInfo.setType("Attribute");
        releaseInfo.setKey(attributeName);

        try {
            // Attributes are looked up by name only, so a same-named attribute from elsewhere is
            // reused when its type matches.
            MetaAttributeDO metaAttributeDO = ReleaseUtils.getAttributeByName(attributeName);
            if (metaAttributeDO != null) {
                if (dataType.equals(metaAttributeDO.getValueType())) {
                    // Already on the class: nothing is created or bound, and the existing
                    // attribute is the result.
                    if (alreadyAttributeNameList.contains(metaAttributeDO.getAttributeName())){
                        releaseInfo.setSuccess(true);
                        releaseInfo.setDestObj(metaAttributeDO);
                        return;
                    } else {
                        // The bind request carries only name and display name, not value type; the
                        // recorded result is still the existing attribute. An illegal display name
                        // falls back to the attribute name.
                        MetaAttributeDO metaAttributeDO1 = new MetaAttributeDO();
                        metaAttributeDO1.setAttributeName(attributeName);
                        if (ReleaseUtils.isLegalDisplayName(displayName)) {
                            metaAttributeDO1.setDisplayName(displayName);
                        } else {
                            metaAttributeDO1.setDisplayName(attributeName);
                        }
                        ReleaseUtils.bindAttributeToClass(className, metaAttributeDO1);

                        releaseInfo.setSuccess(true);
                        releaseInfo.setDestObj(metaAttributeDO);
                    }
                } else {
                    // A type clash fails without an exception, and ClassInfo then deletes the
                    // whole class.
                    releaseInfo.setSuccess(false);
                    releaseInfo.setExplanation("相同名字的属性已存在，但类型不同。");
                    return;
                }
            } else {
                MetaAttributeDO metaAttributeDO1 = new MetaAttributeDO();
                metaAttributeDO1.setAttributeName(attributeName);
                if (ReleaseUtils.isLegalDisplayName(displayName)){
                    metaAttributeDO1.setDisplayName(displayName);
                } else {
                    metaAttributeDO1.setDisplayName(attributeName);
                }
                metaAttributeDO1.setValueType(dataType);
                // New attributes get a value length derived from their type, and are created
                // before being bound.
                metaAttributeDO1.setValueLength(ReleaseUtils.getValueLength(dataType));

                ReleaseUtils.createAttribute(metaAttributeDO1);
                ReleaseUtils.bindAttributeToClass(className, metaAttributeDO1);

                releaseInfo.setSuccess(true);
                releaseInfo.setDestObj(metaAttributeDO1);
            }


        } catch (Exception e) {
            // Any exception from lookup, creation or binding becomes a failure carrying its root
            // cause message.
            releaseInfo.setSuccess(false);
            releaseInfo.setExplanation(ExceptionUtils.getRootCauseMessage(e));
        }
    }
}
