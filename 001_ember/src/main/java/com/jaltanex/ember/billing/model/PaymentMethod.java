package com.jaltanex.ember.billing.model;

/** How a payment was taken; cash at the venue or a digital gateway. */
public enum PaymentMethod {
    /**
     * Stored by name. Only PHYSICAL counts toward a register's cash sum.
     */
    PHYSICAL, DIGITAL
}
