package edu.bratato.platform.controller.modeler.rsp;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Search keys for global operations (used as a request body despite the name). Each non-empty
 * key is matched with like '%key%', and the keys are or-ed.
 */
@ApiModel
public class GlobalOprRsp {
    @ApiModelProperty("操作英文名(authority)关键字")
    String name;
    @ApiModelProperty("操作显示名关键字")
    String displayName;
    @ApiModelProperty("conType关键字")
    String conType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getConType() {
        return conType;
    }

    public void setConType(String conType) {
        this.conType = conType;
    }
}
