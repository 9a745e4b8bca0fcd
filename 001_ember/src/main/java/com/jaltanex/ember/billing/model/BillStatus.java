package com.jaltanex.ember.billing.model;

/** The life of a bill; open while it is being paid, then paid or voided. */
public enum BillStatus {
    /**
     * Analytics counts only PAID. A VOIDED bill keeps its row and amounts.
     */
    OPEN, PAID, VOIDED
}
