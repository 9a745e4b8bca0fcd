/*
 * Outward view of a booking; status and release reason travel as strings, and tableNumber is a
 * boxed Integer so it may be null while partySize cannot.
 */
package com.jaltanex.ember.reservation.dto;

import java.time.Instant;
import java.util.UUID;

public record ReservationResponse(
        UUID id,
        UUID tableId,
        Integer tableNumber,
        Instant reservedFor,
        int partySize,
        String customerName,
        String customerPhone,
        String notes,
        String status,
        String releaseReason,
        String releaseNote,
        String createdByName,
        String releasedByName,
        Instant releasedAt) {
}
