package com.jaltanex.ember.printing.model;

/** PENDING until handed to a print agent, then SENT. */
public enum PrintJobStatus {
    /**
     * A job whose dispatch finds no agent stays in the status it came with, which is PENDING for a
     * new job.
     */
    PENDING,
    SENT
}
