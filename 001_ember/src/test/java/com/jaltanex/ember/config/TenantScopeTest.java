/*
 * Integration test of TenantScope. call runs a write as another tenant and commits it outside the
 * caller's transaction, and read queries as a given tenant. Both leave the caller's tenant context
 * as it was.
 */
package com.jaltanex.ember.config;

import com.jaltanex.ember.catalog.model.Category;
import com.jaltanex.ember.catalog.repository.CategoryRepository;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.support.IntegrationTest;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static org.assertj.core.api.Assertions.assertThat;

class TenantScopeTest extends IntegrationTest {

    @Autowired TenantScope scope;
    @Autowired CategoryRepository categories;
    @Autowired PlatformTransactionManager transactionManager;

    @Test
    void callWritesAsTheTenantAndCommitsApartFromTheCaller() {
        UUID a = restaurant(RestaurantPlan.PRO).getId();
        UUID b = restaurant(RestaurantPlan.PRO).getId();
        String name = unique("cat");
        // The caller runs as tenant b, so the write below must switch to a and then back.
        TenantContextHolder.setTenantId(b);
        try {
            new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
                Category saved = scope.call(a, () -> categories.save(Category.builder().name(name).build()));
                assertThat(saved.getTenantId()).isEqualTo(a);
                // Rolling back the outer transaction would undo the save if call had joined it;
                // the checks after it show that the save survived.
                status.setRollbackOnly();
            });
            assertThat(TenantContextHolder.getTenantId()).isEqualTo(b);
        } finally {
            TenantContextHolder.clear();
        }
        // existsByName sees only the current tenant's rows: the category is found under a and not
        // under b.
        assertThat(scope.read(a, () -> categories.existsByName(name))).isTrue();
        assertThat(scope.read(b, () -> categories.existsByName(name))).isFalse();
        assertThat(TenantContextHolder.getTenantId()).isNull();
    }
}
