package com.jaltanex.ember.config;

import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs work as a given tenant. It sets {@link TenantContextHolder}, opens its
 * own transaction ({@code REQUIRES_NEW}) and restores the previous tenant
 * context on the way out.
 */
@Component
public class TenantScope {

    /**
     * Both templates use REQUIRES_NEW, so work runs in a fresh transaction that commits or rolls
     * back apart from any caller transaction.
     */
    private final TransactionTemplate readWrite;
    private final TransactionTemplate readOnly;

    public TenantScope(PlatformTransactionManager transactionManager) {
        this.readWrite = new TransactionTemplate(transactionManager);
        this.readWrite.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.readOnly = new TransactionTemplate(transactionManager);
        this.readOnly.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        this.readOnly.setReadOnly(true);
    }

    /** Run {@code work} as the given tenant, in its own read-write transaction. */
    public <T> T call(UUID tenantId, Supplier<T> work) {
        return run(tenantId, readWrite, work);
    }

    /** Run {@code work} as the given tenant, in its own read-only transaction. */
    public <T> T read(UUID tenantId, Supplier<T> work) {
        return run(tenantId, readOnly, work);
    }

    private static <T> T run(UUID tenantId, TransactionTemplate transaction, Supplier<T> work) {
        // The caller's tenant is saved so nested calls hand it back afterwards instead of leaving
        // this tenant set.
        UUID previous = TenantContextHolder.getTenantId();
        // The tenant is set before the transaction opens, so anything resolved at transaction
        // start already sees it.
        TenantContextHolder.setTenantId(tenantId);
        try {
            return transaction.execute(status -> work.get());
        } finally {
            // With no prior tenant the holder is cleared rather than set to null, leaving the
            // thread as it was found.
            if (previous == null) {
                TenantContextHolder.clear();
            } else {
                TenantContextHolder.setTenantId(previous);
            }
        }
    }
}
