/*
 * Unit tests of the static checks in TenantAccessCheck. denialOf returns the first reason to
 * refuse a restaurant at a given instant, or null, and tokenVersionMatches compares a user's
 * stored token version with the one in a token.
 */
package com.jaltanex.ember.config;

import com.jaltanex.ember.identity.service.EmberUserDetails;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantStatus;

import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.userdetails.User;

import static com.jaltanex.ember.config.TenantAccessCheck.Denial.*;
import static org.assertj.core.api.Assertions.assertThat;

class TenantAccessCheckTest {

    /**
     * A fixed instant, so the period-end comparisons are exact.
     */
    private static final Instant NOW = Instant.parse("2026-03-01T12:00:00Z");

    /**
     * An ACTIVE restaurant with nothing else set, which denialOf passes.
     */
    private static Restaurant active() {
        return Restaurant.builder().status(RestaurantStatus.ACTIVE).build();
    }

    @Test
    void refusesInOrderAndPassesAGoodTenant() {
        Restaurant hub = active();
        hub.setDeploymentMode(DeploymentMode.HUB);
        hub.setStatus(RestaurantStatus.SUSPENDED);
        Restaurant suspended = active();
        suspended.setStatus(RestaurantStatus.SUSPENDED);
        suspended.setBranchLocked(true);
        Restaurant locked = active();
        locked.setBranchLocked(true);

        assertThat(TenantAccessCheck.denialOf(null, true, NOW)).isEqualTo(NOT_FOUND);
        // A HUB restaurant gets CLOSED_TO_WEB when the second argument is true, even though it is
        // also suspended, so that check comes first.
        assertThat(TenantAccessCheck.denialOf(hub, true, NOW)).isEqualTo(CLOSED_TO_WEB);
        assertThat(TenantAccessCheck.denialOf(hub, false, NOW)).isEqualTo(NOT_ACTIVE);
        // Suspended and branch-locked together give NOT_ACTIVE, so status is checked before the
        // branch lock.
        assertThat(TenantAccessCheck.denialOf(suspended, true, NOW)).isEqualTo(NOT_ACTIVE);
        assertThat(TenantAccessCheck.denialOf(locked, true, NOW)).isEqualTo(BRANCH_LOCKED);
        assertThat(TenantAccessCheck.denialOf(active(), true, NOW)).isNull();
    }

    @Test
    void subscriptionExpiresAtItsPeriodEnd() {
        Restaurant r = active();
        r.setPlanPeriodEnd(NOW.plusSeconds(1));
        assertThat(TenantAccessCheck.denialOf(r, true, NOW)).isNull();
        // A period ending exactly now already counts as expired; one second later it still passes.
        r.setPlanPeriodEnd(NOW);
        assertThat(TenantAccessCheck.denialOf(r, true, NOW)).isEqualTo(SUBSCRIPTION_EXPIRED);
    }

    @Test
    void tokenOfAnOlderVersionIsRefused() {
        EmberUserDetails details = new EmberUserDetails("a@b.c", "x", "ADMIN", 3, true);
        assertThat(TenantAccessCheck.tokenVersionMatches(details, 2)).isFalse();
        assertThat(TenantAccessCheck.tokenVersionMatches(details, 3)).isTrue();
        // Plain Spring user details carry no version and pass the check.
        assertThat(TenantAccessCheck.tokenVersionMatches(User.withUsername("x").password("y").build(), 0)).isTrue();
    }
}
