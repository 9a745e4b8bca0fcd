package com.jaltanex.ember.reservation.repository;

import com.jaltanex.ember.reservation.model.ReleaseReason;
import com.jaltanex.ember.reservation.model.Reservation;
import com.jaltanex.ember.reservation.model.ReservationStatus;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Derived finders rely on the tenant filter; only markNoShows names the tenant explicitly, because
 * bulk JPQL updates need it spelled out.
 */
public interface ReservationRepository extends JpaRepository<Reservation, UUID> {

    /** A table's BOOKED reservations — the service window-checks each one. */
    List<Reservation> findByTableIdAndStatus(UUID tableId, ReservationStatus status);

    /** The day's bookings inside a UTC window — expiry compares each in Java. */
    List<Reservation> findByStatusAndReservedForBetween(
            ReservationStatus status, Instant from, Instant to);

    /** The manager day view — every booking slotted that day, in order. */
    List<Reservation> findByReservedForBetweenOrderByReservedForAsc(Instant from, Instant to);

    /**
     * Past the grace, no longer merely inactive — stamped no-show. Bulk
     * statement with an explicit tenant_id in the predicate: status, reason,
     * timestamp, and a version bump in one go.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query("update Reservation r set r.status = :noShow, r.releaseReason = :noShowReason, "
            + "r.releasedAt = :now, r.version = r.version + 1 "
            + "where r.tenantId = :tenantId and r.status = :booked and r.reservedFor <= :cutoff")
    int markNoShows(@Param("tenantId") UUID tenantId,
                    @Param("cutoff") Instant cutoff,
                    @Param("now") Instant now,
                    @Param("booked") ReservationStatus booked,
                    @Param("noShow") ReservationStatus noShow,
                    @Param("noShowReason") ReleaseReason noShowReason);

    /**
     * Fixes the three enum arguments so callers cannot sweep the wrong status. Example: now 20:00,
     * cutoff 19:45; a BOOKED row for 19:45 is stamped, one for 19:46 is not.
     */
    default int markNoShows(final UUID tenantId, final Instant cutoff, final Instant now) {
        // Bumping version by hand makes a concurrent entity save of a swept row fail its
        // optimistic check rather than overwrite the sweep.
        return markNoShows(tenantId, cutoff, now,
                ReservationStatus.BOOKED, ReservationStatus.NO_SHOW, ReleaseReason.NO_SHOW);
    }
}
