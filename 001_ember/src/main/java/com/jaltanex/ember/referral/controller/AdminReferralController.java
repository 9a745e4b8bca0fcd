/*
 * Serves a single GET endpoint that reads the caller's tenant from the request context and asks
 * the snapshot service for that tenant's referral snapshot. It then copies the code, referrals and
 * eligibility into the admin response, stamped with the current server time.
 */
package com.jaltanex.ember.referral.controller;

import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.referral.dto.AdminReferralResponse;
import com.jaltanex.ember.referral.dto.ReferralSnapshot;
import com.jaltanex.ember.referral.service.ReferralSnapshotService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The restaurant admin's own referral area. Scoped to the current tenant; there is no id parameter.
 *
 * <p>Not active under the hub profile.
 */
@RestController
@RequestMapping("/admin/referral")
@Profile("!hub")
@RequiredArgsConstructor
@Tag(name = "Admin Referral",
        description = "The restaurant's own referral code and referrals")
public class AdminReferralController {

    private final ReferralSnapshotService snapshotService;

    /**
     * Method security rejects non-ADMIN callers before any tenant lookup or snapshot work runs.
     */
    @Operation(summary = "This restaurant's referral code and the restaurants it referred")
    @PreAuthorize("hasRole('ADMIN')")
    @GetMapping
    public AdminReferralResponse get() {
        // The tenant comes only from the context, so an admin cannot read another restaurant's
        // referral data through this endpoint.
        ReferralSnapshot snapshot =
                snapshotService.snapshotFor(TenantContextHolder.requireTenantId());
        // The timestamp is taken at response time with Instant.now(), not read from the snapshot,
        // so two calls return different times even for the same data.
        return new AdminReferralResponse(snapshot.code(), snapshot.referrals(),
                Instant.now(), snapshot.eligible());
    }
}
