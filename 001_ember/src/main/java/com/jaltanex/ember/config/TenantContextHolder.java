package com.jaltanex.ember.config;

import java.util.UUID;

import org.springframework.security.access.AccessDeniedException;

/**
 * The tenant (restaurant id) bound to the current thread: set by the JWT filter for a request and by
 * {@link TenantScope} for scoped work, cleared afterwards.
 */
public final class TenantContextHolder {

    /**
     * Per thread: work handed to another thread sees no tenant unless it binds one.
     */
    private static final ThreadLocal<UUID> TENANT = new ThreadLocal<>();

    private TenantContextHolder() {
    }

    /** The bound tenant, or null. */
    public static UUID getTenantId() {
        return TENANT.get();
    }

    public static void setTenantId(UUID tenantId) {
        TENANT.set(tenantId);
    }

    public static void clear() {
        TENANT.remove();
    }

    /** The bound tenant; a request without one is refused. */
    public static UUID requireTenantId() {
        UUID tenantId = TENANT.get();
        if (tenantId == null) {
            // Ends as 403 FORBIDDEN through ApiExceptionHandler.
            throw new AccessDeniedException("No restaurant bound to this request");
        }
        return tenantId;
    }
}
