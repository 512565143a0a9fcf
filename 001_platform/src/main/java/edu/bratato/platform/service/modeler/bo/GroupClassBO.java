/*
 * One group of a view layout: its name, its position among the groups and the attributes it holds.
 * Each attribute orders by its own order field, while groups themselves implement no ordering.
 */
package edu.bratato.platform.service.modeler.bo;

import java.util.List;

/**
 * 视图布局中的一个属性分组 (a group element of a custom view's layout XML).
 */
public class GroupClassBO {
    private String groupName;
    private Integer order;
    private List<AttributeClassBO> attrs;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public List<AttributeClassBO> getAttrs() {
        return attrs;
    }

    public void setAttrs(List<AttributeClassBO> attrs) {
        this.attrs = attrs;
    }
}
