package edu.bratato.platform.tenants;

import org.hibernate.cfg.AvailableSettings;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Hands the schema provider and the tenant resolver to Hibernate (hibernate.multiTenancy=SCHEMA is
 * set in application.properties). Only the app routes by tenant; the modeller stays on public.
 */
@Configuration
public class TenantHibernateConfig {

    @Bean
    public HibernatePropertiesCustomizer tenantHibernateCustomizer(SchemaConnectionProvider connectionProvider,
                                                                   TenantNameResolver tenantNameResolver) {
        return properties -> {
            properties.put(AvailableSettings.MULTI_TENANT_CONNECTION_PROVIDER, connectionProvider);
            properties.put(AvailableSettings.MULTI_TENANT_IDENTIFIER_RESOLVER, tenantNameResolver);
        };
    }
}
