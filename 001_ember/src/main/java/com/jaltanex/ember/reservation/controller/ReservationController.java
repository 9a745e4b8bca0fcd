/*
 * Serves same-day table bookings over HTTP under /reservations: create, list today, list a chosen
 * day, and release. Each handler checks the caller's role and reads the tenant id from
 * TenantContextHolder. It passes that id to ReservationService and converts the returned
 * reservations into ReservationResponse objects through ReservationResponses. Create and release
 * also hand the service the authenticated principal's name.
 */
package com.jaltanex.ember.reservation.controller;

import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.reservation.dto.CreateReservationRequest;
import com.jaltanex.ember.reservation.dto.ReleaseReservationRequest;
import com.jaltanex.ember.reservation.dto.ReservationResponse;
import com.jaltanex.ember.reservation.service.ReservationResponses;
import com.jaltanex.ember.reservation.service.ReservationService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Reservations", description = "Same-day table bookings")
@RestController
@RequestMapping("/reservations")
@AllArgsConstructor
public class ReservationController {

    private final ReservationService reservationService;
    private final ReservationResponses responses;

    @Operation(summary = "Book a table for a time later today (WAITER, ADMIN)")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasAnyRole('WAITER','ADMIN')")
    public ReservationResponse create(@Valid @RequestBody CreateReservationRequest request,
                                      Authentication authentication) {
        // responses.of works on lists, so the one created reservation is wrapped in a one-element
        // list and its single converted element taken back out. The body is validated before this
        // runs, and success answers 201.
        return responses.of(List.of(reservationService.create(
                TenantContextHolder.requireTenantId(), authentication.getName(), request))).get(0);
    }

    @Operation(summary = "Today's bookings in every status, by time (WAITER, ADMIN)")
    @GetMapping("/today")
    @PreAuthorize("hasAnyRole('WAITER','ADMIN')")
    public List<ReservationResponse> today() {
        // Takes no date parameter; which day counts as today is left to the service.
        return responses.of(reservationService.today(TenantContextHolder.requireTenantId()));
    }

    @Operation(summary = "One day's bookings in every status, by time — the admin history (ADMIN)")
    @GetMapping
    @PreAuthorize("hasRole('ADMIN')")
    public List<ReservationResponse> onDay(@RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                                           LocalDate date) {
        // The date comes as ISO yyyy-MM-dd. A missing or malformed value fails in Spring's
        // parameter binding before this line runs.
        return responses.of(reservationService.onDay(TenantContextHolder.requireTenantId(), date));
    }

    @Operation(summary = "Release an active booking with a reason (WAITER, ADMIN)")
    @PostMapping("/{id}/release")
    @PreAuthorize("hasAnyRole('WAITER','ADMIN')")
    public ReservationResponse release(@PathVariable UUID id,
                                       @Valid @RequestBody ReleaseReservationRequest request,
                                       Authentication authentication) {
        // Uses the same one-element wrapping as create. The path id picks the booking, and the
        // body's reason and note go to the service with the caller's name.
        return responses.of(List.of(reservationService.release(
                TenantContextHolder.requireTenantId(), id, authentication.getName(), request))).get(0);
    }
}
