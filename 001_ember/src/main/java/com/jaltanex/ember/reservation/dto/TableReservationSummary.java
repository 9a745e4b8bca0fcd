package com.jaltanex.ember.reservation.dto;

import java.time.Instant;
import java.util.UUID;

/** Compact view of a table's reservation. */
public record TableReservationSummary(
        UUID id,
        String customerName,
        int partySize,
        Instant reservedFor,
        String customerPhone,
        String notes,
        /** Whether the booking currently blocks the table. */
        boolean blocking) {
}
