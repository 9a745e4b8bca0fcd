package com.jaltanex.ember.session.model;

/** Whether the order is eaten in or taken away. */
public enum ServiceType {
    /**
     * Stored by name on sessions; renaming a constant breaks existing rows.
     */
    DINE_IN,
    TAKEAWAY
}
