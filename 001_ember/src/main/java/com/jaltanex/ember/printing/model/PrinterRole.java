package com.jaltanex.ember.printing.model;

/** What a printer is used for; jobs are routed by role. */
public enum PrinterRole {
    /**
     * Stored by name in printer_configs and print_jobs; renaming the constant breaks existing
     * rows.
     */
    RECEIPT
}
