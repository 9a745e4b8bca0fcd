package com.jaltanex.ember.restaurant.model;

/**
 * Subscription plans, cheapest first: the declaration order is the plan rank.
 */
public enum RestaurantPlan {
    /**
     * Add new plans in rank order: gating compares positions, so FREE must stay first.
     */
    FREE,
    PRO,
    ENTERPRISE
}
