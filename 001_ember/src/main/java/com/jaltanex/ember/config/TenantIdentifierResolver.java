package com.jaltanex.ember.config;

import java.util.Map;
import java.util.UUID;

import org.hibernate.cfg.AvailableSettings;
import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.stereotype.Component;

/**
 * Feeds {@link TenantContextHolder} to Hibernate, so {@code @TenantId} entities are filtered and
 * stamped with the current tenant. Without a tenant (sign-in, platform console) the session is the
 * root tenant, which sees every row.
 */
@Component
public class TenantIdentifierResolver implements CurrentTenantIdentifierResolver<Object>, HibernatePropertiesCustomizer {

    /**
     * The marker for "no tenant bound"; isRoot is true for this value only.
     */
    static final UUID ROOT = new UUID(0L, 0L);

    @Override
    public Object resolveCurrentTenantIdentifier() {
        UUID tenantId = TenantContextHolder.getTenantId();
        return tenantId != null ? tenantId : ROOT;
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        // Sessions already open keep the tenant they opened with; Hibernate does not recheck them
        // against this resolver.
        return false;
    }

    @Override
    public boolean isRoot(Object tenantId) {
        return ROOT.equals(tenantId);
    }

    @Override
    public void customize(Map<String, Object> hibernateProperties) {
        // Registers this bean with Hibernate as its tenant resolver.
        hibernateProperties.put(AvailableSettings.MULTI_TENANT_IDENTIFIER_RESOLVER, this);
    }
}
