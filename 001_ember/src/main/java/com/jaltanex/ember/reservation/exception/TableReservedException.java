package com.jaltanex.ember.reservation.exception;

import java.time.Instant;

import lombok.Getter;

/**
 * Thrown when a reserved table is taken. Carries the booking's name and time.
 */
@Getter
public class TableReservedException extends RuntimeException {

    /**
     * These fields give handlers the conflicting booking's details without parsing the message
     * text.
     */
    private final String customerName;
    private final Instant reservedFor;

    public TableReservedException(String customerName, Instant reservedFor) {
        // The name is concatenated as given, so a null name would appear as "null" in the message.
        super("This table is reserved for " + customerName);
        this.customerName = customerName;
        this.reservedFor = reservedFor;
    }
}
