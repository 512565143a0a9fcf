/*
 * Request body carrying one optional SQL filter fragment; the schema text says it starts with
 * "and" and may be left out or empty.
 */
package edu.bratato.platform.service.omf.req;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "查询条件")
public class QueryCountReq {
    @ApiModelProperty(
            value = "以 and 开头的 sql 查询语句，此字段可不传递或设为空串",
            example = "and plt_owner=\'user1\'"
    )
    String condition;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
