package edu.bratato.platform.service.modeler.bo;

import edu.bratato.platform.domain.modeler.valuetype.ClassCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the class inheritance tree (label is the class's display name). children starts as
 * an empty list; MetaModelService.getTreeByRoot sets it to null for leaves.
 */
public class MetaClassTreeNode {
    private String label;
    private String className;
    private ClassCategory classCategory;
    private List<MetaClassTreeNode> children = new ArrayList<>();

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public ClassCategory getClassCategory() {
        return classCategory;
    }

    public void setClassCategory(ClassCategory classCategory) {
        this.classCategory = classCategory;
    }

    public List<MetaClassTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<MetaClassTreeNode> children) {
        this.children = children;
    }
}
