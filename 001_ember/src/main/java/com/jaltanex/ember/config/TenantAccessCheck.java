package com.jaltanex.ember.config;

import com.jaltanex.ember.identity.service.EmberUserDetails;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantStatus;
import com.jaltanex.ember.restaurant.service.SubscriptionAccess;

import java.time.Instant;

import org.springframework.security.core.userdetails.UserDetails;

/**
 * The per-request business checks that gate a tenant identity: the restaurant
 * must exist, not be closed to the web, be {@code ACTIVE}, not be branch
 * locked, and its subscription must not be expired. Kept as a pure, stateless
 * function so the rules can be reused and tested on their own.
 */
public final class TenantAccessCheck {

    /**
     * Each value is one reason to refuse a tenant; denialOf reports only the first one that
     * applies.
     */
    public enum Denial {
        NOT_FOUND, CLOSED_TO_WEB, NOT_ACTIVE, BRANCH_LOCKED, SUBSCRIPTION_EXPIRED
    }

    private TenantAccessCheck() {
    }

    /**
     * @return the reason to refuse the request, or {@code null} if the tenant
     * is good to serve.
     */
    public static Denial denialOf(Restaurant restaurant, boolean deploymentModeEnforced, Instant now) {
        if (restaurant == null) {
            return Denial.NOT_FOUND;
        }
        // Closed-to-web deployments are refused before the status checks.
        if (DeploymentMode.isClosedToWeb(restaurant, deploymentModeEnforced)) {
            return Denial.CLOSED_TO_WEB;
        }
        if (restaurant.getStatus() != RestaurantStatus.ACTIVE) {
            return Denial.NOT_ACTIVE;
        }
        if (restaurant.isBranchLocked()) {
            return Denial.BRANCH_LOCKED;
        }
        if (SubscriptionAccess.isExpired(restaurant, now)) {
            return Denial.SUBSCRIPTION_EXPIRED;
        }
        return null;
    }

    /**
     * Whether a JWT's embedded token version is at least the user's current
     * one. Principals that are not a {@link EmberUserDetails} can't be
     * version-checked and pass through.
     */
    public static boolean tokenVersionMatches(UserDetails userDetails, int tokenVersion) {
        if (userDetails instanceof EmberUserDetails eud) {
            // A token issued at an older version than the user's current one is refused; an equal
            // or higher one passes.
            return tokenVersion >= eud.getTokenVersion();
        }
        return true;
    }
}
