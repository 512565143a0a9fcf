/*
 * Same shape as the BO-based response, but it holds the domain objects MetaClassDO and
 * MetaRelationDO directly, next to the query and system operation counts. Jackson unwraps both
 * objects, so their properties appear beside the two counts in one flat JSON object.
 */
package edu.bratato.platform.controller.modeler.rsp;

import com.fasterxml.jackson.annotation.JsonUnwrapped;

import edu.bratato.platform.domain.modeler.MetaClassDO;
import edu.bratato.platform.domain.modeler.MetaRelationDO;

public class EntityRsp {
    /**
     * The counts are boxed Integers, so an unset count stays null rather than zero.
     */
    Integer queryOperationNumber;
    Integer systemOperationNumber;
    @JsonUnwrapped
    MetaClassDO metaClassDO;
    @JsonUnwrapped
    MetaRelationDO metaRelationDO;


    public MetaClassDO getMetaClassDO() {
        return metaClassDO;
    }

    public void setMetaClassDO(MetaClassDO metaClassDO) {
        this.metaClassDO = metaClassDO;
    }

    public MetaRelationDO getMetaRelationDO() {
        return metaRelationDO;
    }

    public void setMetaRelationDO(MetaRelationDO metaRelationDO) {
        this.metaRelationDO = metaRelationDO;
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
