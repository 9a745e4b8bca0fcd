/*
 * Turns reservation rows into ReservationResponse objects, replacing table ids with table numbers
 * and creator and releaser emails with user names. Table numbers come from one batched query
 * scoped to the current tenant. Names come from a per-call cache, so each distinct email hits the
 * user repository at most once. Output order matches input order.
 */
package com.jaltanex.ember.reservation.service;

import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.reservation.dto.ReservationResponse;
import com.jaltanex.ember.reservation.model.Reservation;
import com.jaltanex.ember.settings.model.DiningTables;
import com.jaltanex.ember.settings.repository.DiningTableRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Builds the wire shape with table numbers resolved and actor names resolved
 * from emails.
 */
@Component
@RequiredArgsConstructor
public class ReservationResponses {

    private final DiningTableRepository tables;
    private final UserRepository users;

    /** Batch build — one table lookup and one user lookup per distinct email. */
    public List<ReservationResponse> of(final List<Reservation> reservations) {
        // With nothing to map, this skips the tenant lookup and the table query entirely.
        if (reservations.isEmpty()) {
            return List.of();
        }
        final UUID tenantId = TenantContextHolder.requireTenantId();
        // Keyed by table id, collected from a set of the rows' table ids. A table id with no
        // matching table gives a null table number rather than an error.
        final Map<UUID, Integer> numbers = tables.findByRestaurantIdAndIdIn(tenantId,
                        reservations.stream().map(Reservation::getTableId).collect(Collectors.toSet()))
                .stream()
                .collect(Collectors.toMap(DiningTables::getId, DiningTables::getTableNumber));
        // Lives for this call only, so ten rows created by the same email cost one user lookup.
        final Map<String, String> names = new HashMap<>();
        return reservations.stream()
                .map(reservation -> new ReservationResponse(
                        reservation.getId(),
                        reservation.getTableId(),
                        numbers.get(reservation.getTableId()),
                        reservation.getReservedFor(),
                        reservation.getPartySize(),
                        reservation.getCustomerName(),
                        reservation.getCustomerPhone(),
                        reservation.getNotes(),
                        reservation.getStatus().name(),
                        reservation.getReleaseReason() == null
                                        ? null : reservation.getReleaseReason().name(),
                        reservation.getReleaseNote(),
                        nameOf(reservation.getCreatedBy(), names),
                        nameOf(reservation.getReleasedBy(), names),
                        reservation.getReleasedAt()))
                .toList();
    }

    /**
     * Returns null for a null email, such as releasedBy on a BOOKED row. When no user has that
     * email, it falls back to the email itself, so a name is always shown.
     */
    private String nameOf(final String email, final Map<String, String> cache) {
        if (email == null) {
            return null;
        }
        return cache.computeIfAbsent(email, e -> users.findByEmail(e)
                        .map(User::getName)
                        .orElse(e));
    }
}
