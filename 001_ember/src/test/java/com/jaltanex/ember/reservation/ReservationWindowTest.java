/*
 * Pins ReservationWindow's two time rules against the fixed instant AT. A BOOKED reservation is
 * active until 15 minutes after its time. It blocks its table from exactly one hour before until
 * that same end. Other statuses are neither active nor blocking.
 */
package com.jaltanex.ember.reservation;

import com.jaltanex.ember.reservation.model.Reservation;
import com.jaltanex.ember.reservation.model.ReservationStatus;
import com.jaltanex.ember.reservation.service.ReservationWindow;

import java.time.Instant;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ReservationWindowTest {

    private static final Instant AT = Instant.parse("2026-03-01T19:00:00Z");

    @Test
    void aBookingIsActiveUntilFifteenMinutesAfterItsTime() {
        Reservation booked = at(ReservationStatus.BOOKED);
        // 14:59 after the time is still active and 15:00 is not, so the end is exclusive.
        assertThat(ReservationWindow.isActive(booked, AT.plusSeconds(14 * 60 + 59))).isTrue();
        assertThat(ReservationWindow.isActive(booked, AT.plusSeconds(15 * 60))).isFalse();
        // ARRIVED is not active even at the booked instant itself.
        assertThat(ReservationWindow.isActive(at(ReservationStatus.ARRIVED), AT)).isFalse();
    }

    @Test
    void aBookingBlocksItsTableFromAnHourBefore() {
        Reservation booked = at(ReservationStatus.BOOKED);
        // 3600 seconds before blocks and 3601 does not, so the start is inclusive. Blocking also
        // stops at the 15-minute mark.
        assertThat(ReservationWindow.isBlocking(booked, AT.minusSeconds(3600))).isTrue();
        assertThat(ReservationWindow.isBlocking(booked, AT.minusSeconds(3601))).isFalse();
        assertThat(ReservationWindow.isBlocking(booked, AT.plusSeconds(15 * 60))).isFalse();
        assertThat(ReservationWindow.isBlocking(at(ReservationStatus.CANCELLED), AT)).isFalse();
    }

    /**
     * Only the time and status are set.
     */
    private static Reservation at(ReservationStatus status) {
        return Reservation.builder().reservedFor(AT).status(status).build();
    }
}
