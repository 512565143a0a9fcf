/*
 * Supplies Hibernate with the current tenant identifier read from TenantContext.
 */
package edu.bratato.platform.tenants;

import edu.bratato.platform.utils.TenantContext;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.springframework.stereotype.Component;

/**
 * 从环境变量中获取当前租户
 */
@Component
public class TenantNameResolver implements CurrentTenantIdentifierResolver {
    @Override
    public String resolveCurrentTenantIdentifier() {
        // A null tenant name becomes "".
        return TenantContext.tenantName.get() == null ? "" : TenantContext.tenantName.get();
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        // True asks Hibernate to check that existing current sessions match this tenant.
        return true;
    }
}
