/*
 * Pairs a MetaClassBO with the ClassToAttributeDO records of its attributes as a plain mutable
 * holder.
 */
package edu.bratato.platform.service.modelpackage.create.models.data.datastruct;

import edu.bratato.platform.domain.modeler.ClassToAttributeDO;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;

import java.util.LinkedList;
import java.util.List;

/*
存放物理类OB 和 物理类属性的结构
 */
public class ItemClassAndAttrs {


    MetaClassBO metaClassBO;
    /**
     * Starts as an empty LinkedList, so callers can add through getAttributes() without calling
     * the setter first.
     */
    List<ClassToAttributeDO> attributes = new LinkedList<>();

    public MetaClassBO getMetaClassBO() {
        return metaClassBO;
    }

    public void setMetaClassBO(MetaClassBO metaClassBO) {
        this.metaClassBO = metaClassBO;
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
