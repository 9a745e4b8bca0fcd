/*
 * Lifecycle status of a restaurant tenant, persisted by its constant name.
 */
package com.jaltanex.ember.restaurant.model;

public enum RestaurantStatus {
    ACTIVE,
    SUSPENDED,
    DELETED
}
