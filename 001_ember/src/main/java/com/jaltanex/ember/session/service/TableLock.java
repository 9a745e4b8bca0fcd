package com.jaltanex.ember.session.service;

import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.settings.model.DiningTables;
import com.jaltanex.ember.settings.repository.DiningTableRepository;

import java.util.UUID;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Runs work while holding the row lock of one table of the current tenant. */
@Component
@RequiredArgsConstructor
public class TableLock {

    private final DiningTableRepository tables;

    /** The lock is held until the transaction of this call ends, after {@code work} returns. */
    @Transactional
    public <T> T withTableLock(UUID tableId, Function<DiningTables, T> work) {
        UUID tenantId = TenantContextHolder.requireTenantId();
        // The row is locked before the tenant check. Another tenant's table is therefore locked
        // briefly, then reported like a missing one.
        DiningTables table = tables.findByIdForUpdate(tableId)
                .filter(t -> tenantId.equals(t.getRestaurantId()))
                .orElseThrow(() -> new ResourceNotFoundException("Table not found: " + tableId));
        // work runs inside the transaction, so the lock lasts through it, and an unchecked
        // exception rolls back its writes.
        return work.apply(table);
    }
}
