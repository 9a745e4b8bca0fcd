/*
 * Enumerates the billing periods MONTHLY, SEMESTRAL and ANNUAL.
 */
package com.jaltanex.ember.restaurant.model;

public enum BillingPeriod {
    MONTHLY,
    SEMESTRAL,
    ANNUAL
}
