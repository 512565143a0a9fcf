/*
 * Puts each request's tenant name into TenantContext before the handler runs and removes it after
 * completion. It builds the caller's environment, loads that user's tenants, and picks the
 * requested or first tenant. preHandle always returns true, so tenant handling never blocks a
 * request.
 */
package edu.bratato.platform.interceptor;

import edu.bratato.platform.domain.tenants.TenantDO;
import edu.bratato.platform.service.org.bo.Environment;
import edu.bratato.platform.service.tenant.TenantService;
import edu.bratato.platform.utils.EnvironmentBuilder;
import edu.bratato.platform.utils.TenantContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 多租户拦截器 处理 Header 中的 Tenant，将结果保存到环境变量
 */
public class TenantsInterceptor extends HandlerInterceptorAdapter {

    @Autowired
    EnvironmentBuilder environmentBuilder;

    @Autowired
    TenantService tenantService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse httpServletResponse, Object handler) {
        Environment environment = environmentBuilder.buildEnvironment();
        // Requests without an environment skip the lookup and leave the thread-local unset, which
        // the resolver turns into an empty identifier.
        if (environment == null) {
            return true;
        }
        // 如果已登录，且数据库中存在数据表示的租户，那么处理 Header 中的租户信息
        List<TenantDO> tenantDOList = tenantService.getTenantsOfUser(environment.getUserOid());
        // The set only serves the membership check on the header value.
        Set<String> tenantNameSet = new HashSet<>();
        for (TenantDO tenantDO : tenantDOList) {
            tenantNameSet.add(tenantDO.getTenantName());
        }
        String tenantName = null;
        // A user with no tenants keeps tenantName null. Otherwise, with tenants [A, B], a header
        // of "B" selects B, while a header of "C" or no header selects A.
        if (tenantDOList.size() > 0) {
            String tenantHeader = request.getHeader("Tenant");
            if (tenantHeader != null && tenantNameSet.contains(tenantHeader)) {
                tenantName = tenantHeader;
            } else {
                tenantName = tenantDOList.get(0).getTenantName();
            }
        }
        TenantContext.tenantName.set(tenantName);
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception e) {
        // 请求结束后清除当前线程的租户，避免线程复用时串用
        TenantContext.tenantName.remove();
    }
}
