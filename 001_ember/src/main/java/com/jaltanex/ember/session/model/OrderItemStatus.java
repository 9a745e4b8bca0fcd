package com.jaltanex.ember.session.model;

/** Kitchen progress of an order item. */
public enum OrderItemStatus {
    /**
     * Saved by name in the session items JSON; renaming a constant breaks stored sessions.
     */
    PENDING,
    READY,
    DELIVERED
}
