package com.jaltanex.ember.restaurant.service;

import com.jaltanex.ember.restaurant.model.Restaurant;

import java.time.Instant;

/**
 * The subscription expiry rule: a restaurant whose paid period has ended is expired.
 */
public final class SubscriptionAccess {

    private SubscriptionAccess() {
    }

    /** Expired from the period end on; a restaurant without a period end has nothing to expire. */
    public static boolean isExpired(Restaurant restaurant, Instant now) {
        Instant end = restaurant.getPlanPeriodEnd();
        // The end instant itself counts: a now equal to end already returns true.
        return end != null && !now.isBefore(end);
    }
}
