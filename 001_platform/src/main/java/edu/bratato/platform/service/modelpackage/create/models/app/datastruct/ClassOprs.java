/*
 * Pairs one MetaClassBO with a list of QueryOprConfig entries.
 */
package edu.bratato.platform.service.modelpackage.create.models.app.datastruct;

import edu.bratato.platform.domain.itemclass.opr.QueryOprConfig;
import edu.bratato.platform.service.modeler.bo.MetaClassBO;

import java.util.LinkedList;
import java.util.List;

//用于存储某个类的所有Opr
public class ClassOprs {
    MetaClassBO metaClassBO;
    /**
     * Starts as an empty LinkedList so entries can be added through getOprs right away; setOprs
     * swaps in the caller's list itself.
     */
    List<QueryOprConfig> oprs = new LinkedList<>();

    public MetaClassBO getMetaClassBO() {
        return metaClassBO;
    }

    public void setMetaClassBO(MetaClassBO metaClassBO) {
        this.metaClassBO = metaClassBO;
    }

    public List<QueryOprConfig> getOprs() {
        return oprs;
    }

    public void setOprs(List<QueryOprConfig> oprs) {
        this.oprs = oprs;
    }
}
