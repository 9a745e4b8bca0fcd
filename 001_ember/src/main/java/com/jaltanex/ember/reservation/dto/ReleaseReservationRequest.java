/*
 * Release body: a reason is required, while the note may be null or up to 300 characters.
 */
package com.jaltanex.ember.reservation.dto;

import com.jaltanex.ember.reservation.model.ReleaseReason;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

public record ReleaseReservationRequest(
        @NotNull
        ReleaseReason reason,
        @Size(max = 300)
        String note) {
}
