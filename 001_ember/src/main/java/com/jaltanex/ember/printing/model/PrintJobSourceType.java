package com.jaltanex.ember.printing.model;

/** What document a print job prints; sourceId is that document's id. */
public enum PrintJobSourceType {
    /**
     * Stored by name in print_jobs.source_type; renaming the constant breaks existing rows.
     */
    CREDIT_NOTE
}
