/*
 * Tenant description for the API: id, names and note, plus a schemaState code telling whether the
 * tenant's schema exists and is synchronized.
 */
package edu.bratato.platform.service.tenant.bo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 租户信息, 由 TenantService.tenantDOToBO 从 TenantDO 生成, 附带 schema 状态.
 */
@ApiModel(description = "租户信息")
public class TenantBO {

    @ApiModelProperty("租户id")
    private Integer id;

    @ApiModelProperty("租户英文名")
    private String tenantName;

    @ApiModelProperty("schema名")
    private String schemaName;

    @ApiModelProperty("备注")
    private String note;

    // 0: schema 不存在; 1: schema 存在但有未同步的模型变更日志; 2: 已同步
    @ApiModelProperty("schema状态: 0 未创建, 1 待同步, 2 已同步")
    private Integer schemaState;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Null when not set; a check such as getSchemaState() == 2 unboxes it and would then throw
     * NullPointerException.
     */
    public Integer getSchemaState() {
        return schemaState;
    }

    /**
     * Any Integer is stored as given; nothing here limits it to 0, 1 or 2.
     */
    public void setSchemaState(Integer schemaState) {
        this.schemaState = schemaState;
    }
}
