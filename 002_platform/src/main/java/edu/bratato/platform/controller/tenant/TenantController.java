/*
 * Exposes tenant administration endpoints under dwf/v1/, each a thin delegate to TenantService.
 * Creation copies fields from TenantEditVO into a new TenantDO and lowercases the schema name.
 * Update passes the VO straight through. Schema init, schema sync and delete address a tenant by
 * name, while user editing addresses it by integer id.
 */
package edu.bratato.platform.controller.tenant;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.controller.tenant.req.TenantEditVO;
import edu.bratato.platform.domain.tenants.TenantDO;
import edu.bratato.platform.service.tenant.TenantService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "租户管理")
@RestController
@RequestMapping("dwf/v1/")
public class TenantController {

    @Autowired
    TenantService tenantService;

    @ApiOperation("添加租户信息")
    @PostMapping(path = "tenants-create")
    public ResponseMsg<Integer> createTenant(@RequestBody TenantEditVO tenantEditVO) {
        TenantDO tenantDO = new TenantDO();
        // The schema name is lowercased before storing, so "Tenant_A" is saved as "tenant_a"; a
        // null schema name throws NullPointerException here, before the service is called.
        tenantDO.setSchemaName(tenantEditVO.getSchemaName().toLowerCase());
        tenantDO.setTenantName(tenantEditVO.getTenantName());
        tenantDO.setNote(tenantEditVO.getNote());

        // 创建租户
        return new ResponseMsg(tenantService.create(tenantDO));
    }

    @ApiOperation("初始化租户Schema")
    @PostMapping(path = "tenants/{tenantName}/schema-init")
    public ResponseMsg initSchema(@PathVariable String tenantName) {
        tenantService.initSchema(tenantName);
        return new ResponseMsg();
    }

    @ApiOperation("更新租户信息")
    @PostMapping(path = "tenants-update")
    public ResponseMsg updateTenant(@RequestBody TenantEditVO tenantDO) {
        // The VO is handed to the service as is, without the lowercasing that createTenant applies
        // to the schema name.
        tenantService.update(tenantDO);
        return new ResponseMsg();
    }

    @ApiOperation("删除租户信息")
    @PostMapping(path = "tenants-delete/{name}")
    public ResponseMsg deleteTenant(@PathVariable String name) {
        tenantService.deleteByName(name);
        return new ResponseMsg();
    }

    @ApiOperation("Schema与模型同步")
    @PostMapping(path = "tenants/{tenantName}/schema-sync")
    public ResponseMsg syncSchema(@PathVariable String tenantName) {
        tenantService.syncSchema(tenantName);
        return new ResponseMsg();
    }

    @ApiOperation("修改某个租户的用户列表")
    @PostMapping(path = "tenants/{tenantId}/users-edit")
    public ResponseMsg getUsersOfTenant(@PathVariable Integer tenantId, @RequestBody List<String> uids){
        // The whole list of user ids from the request body is passed to the service together with
        // the tenant id from the path.
        tenantService.editUsers(tenantId, uids);
        return new ResponseMsg();
    }

}
