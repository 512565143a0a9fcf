/*
 * Pairs a MetaRelationBO with the ClassToAttributeDO records of the relation's attributes as a
 * plain mutable holder.
 */
package edu.bratato.platform.service.modelpackage.create.models.data.datastruct;

import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;

import java.util.LinkedList;
import java.util.List;

/*
处理关系及其属性的数据结构
 */
public class RelationClassAndAttrs {
    MetaRelationBO metaRelationBO;
    /**
     * Starts as an empty LinkedList, so callers can add through getAttributes() without calling
     * the setter first.
     */
    List<ClassToAttributeDO> attributes = new LinkedList<>();

    public MetaRelationBO getMetaRelationBO() {
        return metaRelationBO;
    }

    public void setMetaRelationBO(MetaRelationBO metaRelationBO) {
        this.metaRelationBO = metaRelationBO;
    }

    public List<ClassToAttributeDO> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<ClassToAttributeDO> attributes) {
        // Stores the given list itself, so later changes to that list show through
        // getAttributes().
        this.attributes = attributes;
    }
}
