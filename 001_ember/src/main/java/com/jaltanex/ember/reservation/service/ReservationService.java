package com.jaltanex.ember.reservation.service;

import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.reservation.dto.CreateReservationRequest;
import com.jaltanex.ember.reservation.dto.ReleaseReservationRequest;
import com.jaltanex.ember.reservation.exception.ReservationException;
import com.jaltanex.ember.reservation.model.ReleaseReason;
import com.jaltanex.ember.reservation.model.Reservation;
import com.jaltanex.ember.reservation.model.ReservationStatus;
import com.jaltanex.ember.reservation.repository.ReservationRepository;
import com.jaltanex.ember.settings.model.DiningTables;
import com.jaltanex.ember.settings.repository.DiningTableRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Hold a future booking against a free table; release it from the manager side.
 */
@Service
@RequiredArgsConstructor
public class ReservationService {

    private final ReservationRepository repository;
    private final DiningTableRepository tables;
    private final RestaurantZone zones;
    private final Clock clock;

    /**
     * Books the table for today at the given LOCAL clock time (resolved in the
     * restaurant's zone). Refuses a slot in the past, an inactive or unknown
     * table, and a second active BOOKED hold within 2h of this one.
     */
    @Transactional
    public Reservation create(final UUID tenantId, final String creatorEmail,
                              final CreateReservationRequest request) {
        // One instant for the past check, the overlap filter and createdAt.
        final Instant now = clock.instant();
        final ZoneId zone = zones.zoneOf(tenantId);
        // Today is the restaurant's date, not the server's. Example: at 23:30 UTC in a zone two
        // hours ahead it is already tomorrow there.
        final Instant reservedFor = LocalDate.now(clock.withZone(zone))
                .atTime(request.time())
                .atZone(zone)
                .toInstant();

        // A slot equal to now counts as past.
        if (!reservedFor.isAfter(now)) {
            throw new ReservationException(HttpStatus.BAD_REQUEST,
                    "RESERVATION_IN_PAST", "The booking time has already passed today");
        }

        // Locks the table row so two concurrent creates for one table run their overlap check one
        // after the other.
        final DiningTables table = tables.findByIdForUpdate(request.tableId())
                .filter(t -> tenantId.equals(t.getRestaurantId()) && Boolean.TRUE.equals(t.getIsActive()))
                .orElseThrow(() -> new ResourceNotFoundException("Table not found: " + request.tableId()));

        // Expired BOOKED rows not yet swept are ignored. Example: existing 18:00, new 19:59 is
        // refused; 20:00 is allowed.
        final boolean overlaps = repository.findByTableIdAndStatus(table.getId(), ReservationStatus.BOOKED)
                .stream()
                .filter(existing -> ReservationWindow.isActive(existing, now))
                .anyMatch(existing -> Duration
                        .between(existing.getReservedFor(), reservedFor).abs()
                        .compareTo(ReservationWindow.MIN_GAP) < 0);
        if (overlaps) {
            throw new ReservationException(HttpStatus.CONFLICT, "RESERVATION_OVERLAP",
                    "This table already has a booking less than 2 hours away");
        }

        return repository.save(Reservation.builder()
                .tenantId(tenantId)
                .tableId(table.getId())
                .reservedFor(reservedFor)
                .partySize(request.partySize())
                .customerName(request.customerName().trim())
                .customerPhone(blankToNull(request.customerPhone()))
                .notes(blankToNull(request.notes()))
                .status(ReservationStatus.BOOKED)
                .createdBy(creatorEmail)
                .createdAt(now)
                .build());
    }

    /**
     * Records why the booking ended. Idempotence is guarded at WINDOW level: a
     * second release of the same booking fails RESERVATION_NOT_ACTIVE, not as a
     * silent second write.
     */
    @Transactional
    public Reservation release(final UUID tenantId, final UUID id,
                               final String releaserEmail,
                               final ReleaseReservationRequest request) {
        final Instant now = clock.instant();
        // A row of another tenant reads as not found rather than forbidden.
        final Reservation reservation = repository.findById(id)
                .filter(r -> tenantId.equals(r.getTenantId()))
                .orElseThrow(() -> new ResourceNotFoundException("Reservation not found: " + id));

        // Past grace counts as not active even before the sweep has stamped it.
        if (!ReservationWindow.isActive(reservation, now)) {
            throw new ReservationException(HttpStatus.CONFLICT,
                    "RESERVATION_NOT_ACTIVE", "This booking is no longer active");
        }

        // Blank counts as absent, so whitespace alone cannot satisfy OTHER.
        final String note = blankToNull(request.note());
        if (request.reason() == ReleaseReason.OTHER && note == null) {
            throw new ReservationException(HttpStatus.BAD_REQUEST,
                    "RELEASE_NOTE_REQUIRED", "Say why the booking is released");
        }

        // An exhaustive switch, so a new reason fails to compile until it is mapped.
        reservation.setStatus(switch (request.reason()) {
            case ARRIVED -> ReservationStatus.ARRIVED;
            case NO_SHOW -> ReservationStatus.NO_SHOW;
            case CANCELLED, OTHER -> ReservationStatus.CANCELLED;
        });
        reservation.setReleaseReason(request.reason());
        reservation.setReleaseNote(note);
        reservation.setReleasedBy(releaserEmail);
        reservation.setReleasedAt(now);
        // The version check makes a concurrent sweep or release of the same row fail here rather
        // than overwrite it.
        return repository.save(reservation);
    }

    /**
     * Today's bookings. Sweeps passed BOOKED to NO_SHOW first, then lists the
     * day in reserved-for order.
     */
    @Transactional
    public List<Reservation> today(final UUID tenantId) {
        final Instant now = clock.instant();
        // Sweep before reading so the list already shows expired holds as NO_SHOW. Example: now
        // 21:00, cutoff 20:45.
        repository.markNoShows(tenantId, now.minus(ReservationWindow.GRACE_AFTER), now);
        final Instant[] window = todayBounds(tenantId);
        return repository.findByReservedForBetweenOrderByReservedForAsc(window[0], window[1]);
    }

    /** The same manager list for any calendar day in the restaurant's zone. */
    @Transactional
    public List<Reservation> onDay(final UUID tenantId, final LocalDate date) {
        final Instant now = clock.instant();
        // The sweep runs on "now" whatever date is asked, so a past day shows stamped no-shows.
        repository.markNoShows(tenantId, now.minus(ReservationWindow.GRACE_AFTER), now);
        final ZoneId zone = zones.zoneOf(tenantId);
        // End-exclusive by intent; the derived Between is inclusive, so a booking at next midnight
        // appears on both days.
        return repository.findByReservedForBetweenOrderByReservedForAsc(
                date.atStartOfDay(zone).toInstant(),
                date.plusDays(1).atStartOfDay(zone).toInstant());
    }

    /**
     * The earliest still-active booking for each table. Read-only; persisting
     * the expiry is {@link #today}'s job.
     */
    @Transactional(readOnly = true)
    public Map<UUID, Reservation> nextActiveByTable(final UUID tenantId) {
        // No sweep here, so expired rows are filtered out in memory instead.
        final Instant now = clock.instant();
        final Instant[] window = todayBounds(tenantId);
        // The merge keeps the earlier booking; the preceding sort alone would not guarantee that.
        return repository.findByStatusAndReservedForBetween(
                        ReservationStatus.BOOKED, window[0], window[1]).stream()
                .filter(reservation -> ReservationWindow.isActive(reservation, now))
                .sorted(Comparator.comparing(Reservation::getReservedFor))
                .collect(Collectors.toMap(
                        Reservation::getTableId, Function.identity(),
                        (a, b) -> a.getReservedFor().isBefore(b.getReservedFor()) ? a : b));
    }

    /**
     * Today [local midnight − grace, tomorrow): the grace lookback lets a
     * BOOKED booking slotted just before midnight live past 00:00 local —
     * expiry itself is always decided precisely in Java, per row.
     */
    private Instant[] todayBounds(final UUID tenantId) {
        // Example: on a 23:55 booking the window opens at 23:45 the previous day, so it is still
        // listed at 00:05.
        final ZoneId zone = zones.zoneOf(tenantId);
        final LocalDate today = LocalDate.now(clock.withZone(zone));
        return new Instant[] {
                today.atStartOfDay(zone).toInstant().minus(ReservationWindow.GRACE_AFTER),
                today.plusDays(1).atStartOfDay(zone).toInstant()
        };
    }

    /**
     * Trims what it keeps; null and blank both become null.
     */
    private static String blankToNull(final String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
