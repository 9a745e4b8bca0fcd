/*
 * Refuses to seat a table while one of its BOOKED reservations is inside its blocking window,
 * which runs from one hour before the reserved instant until fifteen minutes after it. It loads
 * every BOOKED row for the table and tests each one with ReservationWindow.isBlocking against a
 * single clock reading.
 */
package com.jaltanex.ember.reservation.service;

import com.jaltanex.ember.reservation.exception.TableReservedException;
import com.jaltanex.ember.reservation.model.ReservationStatus;
import com.jaltanex.ember.reservation.repository.ReservationRepository;

import java.time.Clock;
import java.time.Instant;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The hold check for seating a table.
 */
@Component
@RequiredArgsConstructor
public class ReservationGuard {

    private final ReservationRepository repository;
    private final Clock clock;

    /**
     * Throws {@link TableReservedException} if a BOOKED reservation is blocking
     * the table right now.
     */
    public void assertNotBlocked(final UUID tableId) {
        // Read once, so every row is judged against the same instant.
        final Instant now = clock.instant();
        repository.findByTableIdAndStatus(tableId, ReservationStatus.BOOKED).stream()
                .filter(reservation -> ReservationWindow.isBlocking(reservation, now))
                .findFirst()
                .ifPresent(reservation -> {
                    throw new TableReservedException(
                            reservation.getCustomerName(), reservation.getReservedFor());
                });
    }
}
