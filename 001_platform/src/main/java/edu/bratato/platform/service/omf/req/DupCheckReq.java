/*
 * Asks whether an object would duplicate an existing one; attrNames picks which attributes to
 * compare and obj supplies the object.
 */
package edu.bratato.platform.service.omf.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

@ApiModel(description = "判重请求")
public class DupCheckReq {
    /**
     * Neither field is initialized, so both are null until set.
     */
    @ApiModelProperty(
            value = "判重的属性名"
    )
    List<String> attrNames;

    @ApiModelProperty(
            value = "要判重的对象"
    )
    Map<String, Object> obj;

    public List<String> getAttrNames() {
        return attrNames;
    }

    public void setAttrNames(List<String> attrNames) {
        this.attrNames = attrNames;
    }

    public Map<String, Object> getObj() {
        return obj;
    }

    public void setObj(Map<String, Object> obj) {
        this.obj = obj;
    }
}
