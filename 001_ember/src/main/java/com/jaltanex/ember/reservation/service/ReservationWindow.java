package com.jaltanex.ember.reservation.service;

import com.jaltanex.ember.reservation.model.Reservation;
import com.jaltanex.ember.reservation.model.ReservationStatus;

import java.time.Duration;
import java.time.Instant;

/**
 * The hold arithmetic — three durations and two predicates, owned in one
 * place. The clock is always UTC.
 */
public final class ReservationWindow {

    /** Blocking starts this long before the reserved-for instant. */
    public static final Duration BLOCK_BEFORE = Duration.ofMinutes(60);

    /** Still active this long after the reserved-for instant; past that, no-show. */
    public static final Duration GRACE_AFTER = Duration.ofMinutes(15);

    /** Two active BOOKED holds on a table may not sit closer than this apart. */
    public static final Duration MIN_GAP = Duration.ofHours(2);

    /**
     * Holds constants and static predicates only; never instantiated.
     */
    private ReservationWindow() {
    }

    /**
     * The booking is still live: BOOKED and strictly before
     * reservedFor + GRACE_AFTER.
     */
    public static boolean isActive(final Reservation reservation, final Instant now) {
        // The upper bound is exclusive: at exactly reservedFor + 15 min the hold is over.
        return reservation.getStatus() == ReservationStatus.BOOKED
                && now.isBefore(reservation.getReservedFor().plus(GRACE_AFTER));
    }

    /** Active and inside [reservedFor − BLOCK_BEFORE, reservedFor + GRACE_AFTER). */
    public static boolean isBlocking(final Reservation reservation, final Instant now) {
        // Inclusive start: booked 19:00 blocks from exactly 18:00.
        return isActive(reservation, now)
                && !now.isBefore(reservation.getReservedFor().minus(BLOCK_BEFORE));
    }
}
