/*
 * Booking request body: table, an HH:mm time such as 19:30, party size 1 to 50 and a non-blank
 * name up to 120 characters. Phone and notes may be null, since @Size accepts null, but are capped
 * at 40 and 300 characters.
 */
package com.jaltanex.ember.reservation.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.time.LocalTime;
import java.util.UUID;

public record CreateReservationRequest(
        @NotNull
        UUID tableId,
        @NotNull
        @JsonFormat(pattern = "HH:mm")
        LocalTime time,
        @NotNull
        @Min(1)
        @Max(50)
        Integer partySize,
        @NotBlank
        @Size(max = 120)
        String customerName,
        @Size(max = 40)
        String customerPhone,
        @Size(max = 300)
        String notes) {
}
