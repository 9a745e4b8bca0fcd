package com.jaltanex.ember.billing.model;

/** A percentage of the items, a fixed amount, or chosen items given away. */
public enum DiscountType {
    /**
     * Stored by name, so renaming a constant breaks existing rows.
     */
    PERCENT, AMOUNT, COURTESY
}
