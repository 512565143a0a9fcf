/*
 * Request body naming a plugin to assemble by its Chinese name and carrying a note; both fields
 * are plain mutable strings that stay null when absent from the request.
 */
package edu.bratato.platform.service.part.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "插件装配信息")
public class AssemblePartReq {
    @ApiModelProperty(value = "插件中文名")
    String cname;

    /** 传入时为base64, PartService.checkAssemblePartReq 解码后写回 */
    @ApiModelProperty(value = "插件备注(base64)")
    String note;

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
