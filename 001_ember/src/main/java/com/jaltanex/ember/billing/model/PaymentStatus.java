package com.jaltanex.ember.billing.model;

/** A digital payment waits PENDING until the gateway confirms it; cash is CONFIRMED at once. */
public enum PaymentStatus {
    /**
     * Only CONFIRMED payments count in analytics revenue and register cash.
     */
    PENDING, CONFIRMED
}
