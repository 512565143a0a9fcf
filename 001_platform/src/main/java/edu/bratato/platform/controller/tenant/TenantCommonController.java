/*
 * Read-only tenant endpoints, each a thin pass-through to TenantService whose result is wrapped in
 * a ResponseMsg. Listing all tenants, looking one up by name and listing a tenant's users each map
 * to a single service call. None of them adds checks or transformation here.
 */
package edu.bratato.platform.controller.tenant;

import edu.bratato.platform.controller.ResponseMsg;
import edu.bratato.platform.domain.itemclass.org.User;
import edu.bratato.platform.service.tenant.TenantService;
import edu.bratato.platform.service.tenant.bo.TenantBO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "租户管理")
@RestController
@RequestMapping("dwf/v1/")
public class TenantCommonController {

    @Autowired
    TenantService tenantService;

    @ApiOperation("获取所有租户信息")
    @GetMapping(path = "tenants")
    public ResponseMsg<List<TenantBO>> listTenants() {
        return new ResponseMsg<>(tenantService.listAllTenants());
    }

    @ApiOperation("根据英文名获取租户信息")
    @GetMapping(path = "tenants/{name}")
    public ResponseMsg<TenantBO> getTenantByName(@PathVariable String name){
        return new ResponseMsg<>(tenantService.getTenantByName(name));
    }

    @ApiOperation("获取某个租户的所有用户列表")
    @GetMapping(path = "tenants/{tenantId}/users")
    public ResponseMsg<List<User>> getUsersOfTenant(@PathVariable Integer tenantId){
        return new ResponseMsg<>(tenantService.getUsersOfTenant(tenantId));
    }

}
