/*
 * Describes one sheet as a persistent entity class. release creates the class and then releases
 * each attribute in order, all or nothing: if one attribute fails, the class is deleted and its
 * ReleaseInfo carries that attribute's explanation. The sheet and data start indexes are kept for
 * the import step, which reads attrInfoList and releaseInfo after release.
 */
package edu.bratato.platform.service.quickstart.components.release;

import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;
import edu.bratato.platform.domain.modeler.valuetype.ClassType;
import edu.bratato.platform.service.quickstart.components.release.components.ReleaseInfo;
import edu.bratato.platform.service.quickstart.components.release.components.ReleaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;

public class ClassInfo {

    String className;

    String displayName;

    String zoneName;

    /**
     * Passed straight to class creation.
     */
    Boolean isTree;

    /**
     * Replaced on every release, and may later be flipped to failed by the import step.
     */
    ReleaseInfo releaseInfo;

    /**
     * Released in list order, and release stops at the first failure.
     */
    List<AttrInfo> attrInfoList;

    //从0开始
    Integer sheetIndex;

    //从0开始
    Integer dataStartIndex;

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

    public void setIsTree(Boolean tree) {
        isTree = tree;
    }

    public ReleaseInfo getReleaseInfo() {
        return releaseInfo;
    }

    public void setReleaseInfo(ReleaseInfo releaseInfo) {
        this.releaseInfo = releaseInfo;
    }

    public List<AttrInfo> getAttrInfoList() {
        return attrInfoList;
    }

    public void setAttrInfoList(List<AttrInfo> attrInfoList) {
        this.attrInfoList = attrInfoList;
    }

    public Integer getSheetIndex() {
        return sheetIndex;
    }

    public void setSheetIndex(Integer sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    public Integer getDataStartIndex() {
        return dataStartIndex;
    }

    public void setDataStartIndex(Integer dataStartIndex) {
        this.dataStartIndex = dataStartIndex;
    }

    public void release() {
        // Keyed by class name with type InternalEntityClass; success is set only after creation
        // returns.
        releaseInfo = new ReleaseInfo();
        releaseInfo.setType("InternalEntityClass");
        releaseInfo.setKey(className);

        try {
            // The class is built as a non-system persistent item class with parent IdItem and
            // state 0; an illegal display name falls back to the class name.
            MetaClassDO metaClassDO = new MetaClassDO();
            // 实体类
            metaClassDO.setClassCategory(ClassCategory.ItemClass);
            metaClassDO.setClassName(className);
            if (ReleaseUtils.isLegalDisplayName(displayName)){
                metaClassDO.setDisplayName(displayName);
            } else {
                metaClassDO.setDisplayName(className);
            }
            metaClassDO.setZoneName(zoneName);
            metaClassDO.setParentClass("IdItem");
            metaClassDO.setClassType(ClassType.PersistentClass);
            metaClassDO.setIsSystem(false);
            metaClassDO.setState(0);
            MetaClassDO metaClassDO1 = ReleaseUtils.createClass(metaClassDO, isTree, false);

            releaseInfo.setSuccess(true);
            releaseInfo.setDestObj(metaClassDO1);
        } catch (Exception e) {
            // A creation failure returns before any attribute is touched, leaving children null.
            releaseInfo.setSuccess(false);
            releaseInfo.setExplanation(ExceptionUtils.getRootCauseMessage(e));
            return;
        }
        // 发布类下的属性，任一属性失败则删除该类

        List<String> alreadyAttributeNameList =  ReleaseUtils.getClassByName(className).getAttributes().stream().map(x->x.getAttributeName()).collect(Collectors.toList());

        // Collects the successful attributes' results in release order.
        releaseInfo.setChildren(new ArrayList<>());
        for (int i = 0; i < attrInfoList.size(); i++) {
            // AttrInfo.release reads the class name and name list, so both must be set first.
            attrInfoList.get(i).setClassName(className);
            attrInfoList.get(i).setAlreadyAttributeNameList(alreadyAttributeNameList);
            attrInfoList.get(i).release();
            ReleaseInfo attrReleaseInfo = attrInfoList.get(i).getReleaseInfo();
            // The first failed attribute ends the loop, so later attributes are never released.
            // For example, if A succeeds, B fails and C follows, then children is cleared, C is
            // untouched and the class is deleted.
            if (!attrReleaseInfo.getSuccess()){
                releaseInfo.setSuccess(false);
                releaseInfo.setExplanation(attrReleaseInfo.getExplanation());
                releaseInfo.setDestObj(null);
                releaseInfo.setChildren(null);

                ReleaseUtils.deleteClass(className);
                return;
            } else {
                releaseInfo.getChildren().add(attrReleaseInfo);
            }
        }

    }
}
