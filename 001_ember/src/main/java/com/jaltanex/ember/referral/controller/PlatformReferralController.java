/*
 * Routes three operator endpoints to ReferralAdminService, using full paths on each mapping
 * instead of a class-level prefix: a paged referral list, a status change on one referral, and a
 * per-restaurant referral view. The controller only binds request data, applies method security
 * and forwards. The status update also passes the acting user's name. It is not registered under
 * the hub profile.
 */
package com.jaltanex.ember.referral.controller;

import com.jaltanex.ember.referral.dto.ReferralRow;
import com.jaltanex.ember.referral.dto.ReferralStatusUpdateRequest;
import com.jaltanex.ember.referral.dto.RestaurantReferralResponse;
import com.jaltanex.ember.referral.model.ReferralStatus;
import com.jaltanex.ember.referral.service.ReferralAdminService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.web.PageableDefault;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Operator window into the referral queue and manual status moves. Reading is open to SUPER_ADMIN
 * and SUPPORT; status moves are SUPER_ADMIN only.
 */
@RestController
@Profile("!hub")
@RequiredArgsConstructor
@Tag(name = "Platform Referrals",
        description = "Operator referral queue and manual state moves")
public class PlatformReferralController {

    private final ReferralAdminService referralAdminService;

    /**
     * With no page parameters a request gets 20 rows sorted by createdAt descending, and a sort
     * sent by the client replaces that default.
     */
    @Operation(summary = "All referrals, newest first, optionally filtered by status")
    @PreAuthorize("hasAnyRole('SUPER_ADMIN', 'SUPPORT')")
    @GetMapping("/platform/referrals")
    public Page<ReferralRow> list(
            @RequestParam(required = false) ReferralStatus status,
            @PageableDefault(size = 20, sort = "createdAt", direction = Sort.Direction.DESC)
            Pageable pageable) {
        // An omitted status binds to null and is passed on unchanged, while a value that matches
        // no ReferralStatus constant fails binding before the service is called.
        return referralAdminService.list(status, pageable);
    }

    /**
     * The body is validated first, and no transition rule is checked in this controller.
     */
    @Operation(summary = "Move a referral to its next state (or void it with a note)")
    @PreAuthorize("hasRole('SUPER_ADMIN')")
    @PatchMapping("/platform/referrals/{id}/status")
    public ReferralRow updateStatus(@PathVariable UUID id,
                                    @Valid @RequestBody ReferralStatusUpdateRequest request,
                                    Authentication authentication) {
        // The service receives the referral id, the whole request and the actor name, and returns
        // the updated row.
        return referralAdminService.updateStatus(id, request, authentication.getName());
    }

    /**
     * Here the path id names a restaurant, not a referral, and the endpoint only reads, for either
     * operator role.
     */
    @Operation(summary = "A restaurant's own code, who referred it and whom it referred")
    @PreAuthorize("hasAnyRole('SUPER_ADMIN', 'SUPPORT')")
    @GetMapping("/platform/restaurants/{id}/referral")
    public RestaurantReferralResponse forRestaurant(@PathVariable UUID id) {
        // The restaurant's code, its referrer and its referrals all come from the service in one
        // response.
        return referralAdminService.forRestaurant(id);
    }
}
