/*
 * Exposes the ambassador roster under /platform/ambassadors as thin delegations. Listing,
 * creation, activation and email changes go to AmbassadorService, and sending the code goes to
 * AmbassadorCodeMailer. Every mutating endpoint passes the authenticated principal's name as the
 * actor and requires SUPER_ADMIN, while listing also admits SUPPORT. The controller adds no logic
 * of its own and is not registered under the hub profile.
 */
package com.jaltanex.ember.referral.controller;

import com.jaltanex.ember.referral.dto.AmbassadorActiveRequest;
import com.jaltanex.ember.referral.dto.AmbassadorCreateRequest;
import com.jaltanex.ember.referral.dto.AmbassadorEmailRequest;
import com.jaltanex.ember.referral.dto.AmbassadorResponse;
import com.jaltanex.ember.referral.email.AmbassadorCodeMailer;
import com.jaltanex.ember.referral.service.AmbassadorService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Ambassador roster governance: list, create, activate/deactivate (never delete), change email,
 * and send the code by hand. Every mutation passes on who did it.
 */
@RestController
@RequestMapping("/platform/ambassadors")
@Profile("!hub")
@RequiredArgsConstructor
@Tag(name = "Platform Ambassadors",
        description = "People outside Ember who refer restaurants")
public class PlatformAmbassadorController {

    /**
     * Handles the listing and every roster change; the controller only forwards to it.
     */
    private final AmbassadorService ambassadorService;
    /**
     * Used only by the send-code endpoint, which keeps mailing apart from the email change.
     */
    private final AmbassadorCodeMailer codeMailer;

    /**
     * SUPPORT may read the roster, but each write endpoint below requires SUPER_ADMIN.
     */
    @Operation(summary = "All ambassadors with their code and referral counts")
    @PreAuthorize("hasAnyRole('SUPER_ADMIN', 'SUPPORT')")
    @GetMapping
    public List<AmbassadorResponse> list() {
        return ambassadorService.list();
    }

    @Operation(summary = "Create an ambassador; blank code generates one")
    @PreAuthorize("hasRole('SUPER_ADMIN')")
    @PostMapping
    public AmbassadorResponse create(@Valid @RequestBody AmbassadorCreateRequest request,
                                     Authentication authentication) {
        // The actor recorded for the creation is the authenticated principal's name.
        return ambassadorService.create(request, authentication.getName());
    }

    /**
     * The path id selects the ambassador, and the body carries only the desired active flag.
     */
    @Operation(summary = "Activate or deactivate an ambassador (never deleted)")
    @PreAuthorize("hasRole('SUPER_ADMIN')")
    @PatchMapping("/{id}")
    public AmbassadorResponse setActive(@PathVariable UUID id,
                                        @RequestBody AmbassadorActiveRequest request,
                                        Authentication authentication) {
        // The flag is passed through as-is together with the id and actor name, so deciding what
        // activating an already active ambassador does is left to the service.
        return ambassadorService.setActive(id, request.active(), authentication.getName());
    }

    /**
     * The body is validated before the service is called.
     */
    @Operation(summary = "Change an ambassador's email (blank clears it); sends nothing")
    @PreAuthorize("hasRole('SUPER_ADMIN')")
    @PatchMapping("/{id}/email")
    public AmbassadorResponse updateEmail(@PathVariable UUID id,
                                          @Valid @RequestBody AmbassadorEmailRequest request,
                                          Authentication authentication) {
        // The email value, including a blank one, is handed to the service unchanged.
        return ambassadorService.updateEmail(id, request.email(), authentication.getName());
    }

    @Operation(summary = "Email the ambassador their code now; 400 without email, 502 if the provider fails, audited")
    @PreAuthorize("hasRole('SUPER_ADMIN')")
    @PostMapping("/{id}/send-code")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void sendCode(@PathVariable UUID id, Authentication authentication) {
        // This method only delegates, so the 400 and 502 outcomes named in the summary can only
        // arise from exceptions thrown by the mailer call.
        codeMailer.send(id, authentication.getName());
    }
}
