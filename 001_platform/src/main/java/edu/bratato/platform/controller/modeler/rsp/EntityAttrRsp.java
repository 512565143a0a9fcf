/*
 * Response holder that pairs a class BO with a relation BO and two operation counts. Both BOs are
 * marked @JsonUnwrapped, so Jackson writes their properties at the same level as
 * queryOperationNumber and systemOperationNumber instead of nesting them. The result is one flat
 * JSON object.
 */
package edu.bratato.platform.controller.modeler.rsp;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import edu.bratato.platform.service.modeler.bo.MetaClassBO;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;

public class EntityAttrRsp {
    Integer queryOperationNumber;
    Integer systemOperationNumber;
    /**
     * Either BO may be left null, in which case Jackson adds no properties from it.
     */
    @JsonUnwrapped
    MetaClassBO metaClassBO;
    @JsonUnwrapped
    MetaRelationBO metaRelationBO;

    public MetaClassBO getMetaClassBO() {
        return metaClassBO;
    }

    public void setMetaClassBO(MetaClassBO metaClassBO) {
        this.metaClassBO = metaClassBO;
    }

    public MetaRelationBO getMetaRelationBO() {
        return metaRelationBO;
    }

    public void setMetaRelationBO(MetaRelationBO metaRelationBO) {
        this.metaRelationBO = metaRelationBO;
    }

    public Integer getQueryOperationNumber() {
        return queryOperationNumber;
    }

    public void setQueryOperationNumber(Integer queryOperationNumber) {
        this.queryOperationNumber = queryOperationNumber;
    }

    public Integer getSystemOperationNumber() {
        return systemOperationNumber;
    }

    public void setSystemOperationNumber(Integer systemOperationNumber) {
        this.systemOperationNumber = systemOperationNumber;
    }
}
