package com.jaltanex.ember.catalog.service;

import org.springframework.orm.ObjectOptimisticLockingFailureException;

/**
 * Shared "if-match" concurrency guard for catalog mutations: a supplied
 * version that differs from the current one is refused.
 */
final class CatalogVersions {

    private CatalogVersions() {}

    /**
     * A null expected version skips the check, so callers that send no version always pass; a
     * non-null one must equal the current version exactly.
     */
    static void requireCurrent(Long expected, Long actual, Class<?> type, Object id) {
        if (expected != null && !expected.equals(actual)) {
            throw new ObjectOptimisticLockingFailureException(type, id);
        }
    }
}
