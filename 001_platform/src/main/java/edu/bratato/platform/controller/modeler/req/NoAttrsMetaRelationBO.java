/*
 * MetaRelationBO variant whose attribute list getter always returns null and is ignored by
 * Jackson, so serialized relations carry no attributes.
 */
package edu.bratato.platform.controller.modeler.req;

import com.fasterxml.jackson.annotation.JsonIgnore;

import edu.bratato.platform.service.modeler.bo.MetaAttributeBO;
import edu.bratato.platform.service.modeler.bo.MetaRelationBO;

import java.util.List;

public class NoAttrsMetaRelationBO extends MetaRelationBO {

    @Override
    @JsonIgnore
    public List<MetaAttributeBO> getAttributes() {
        return null;
    }
}
