/*
 * Exposes the admin-only organization endpoints under /organization: reading and renaming the
 * current tenant's organization, switching the caller's active branch, and copying a catalog from
 * another branch into the current one. The class-level role check applies to every handler, and
 * the controller is not registered when the hub profile is active. Reading and renaming take the
 * tenant from TenantContextHolder and delegate to OrganizationService. Switching passes the
 * authenticated name to AuthService. The copy looks up the admin by that name, checks both
 * branches with BranchAccess, then hands off to CatalogCopyService.
 */
package com.jaltanex.ember.organization.controller;

import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.model.dto.AuthResponse;
import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.identity.service.AuthService;
import com.jaltanex.ember.organization.dto.CatalogCopyRequest;
import com.jaltanex.ember.organization.dto.OrganizationResponse;
import com.jaltanex.ember.organization.dto.RenameOrganizationRequest;
import com.jaltanex.ember.organization.dto.SwitchBranchRequest;
import com.jaltanex.ember.organization.service.BranchAccess;
import com.jaltanex.ember.organization.service.CatalogCopyService;
import com.jaltanex.ember.organization.service.OrganizationService;

import jakarta.validation.Valid;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * The organization / branch surface: the org, its branches, switching the active one, and copying
 * catalogs in.
 */
@RestController
@Profile("!hub")
@RequestMapping("/organization")
@RequiredArgsConstructor
@PreAuthorize("hasRole('ADMIN')")
public class OrganizationController {

    private final OrganizationService organizationService;
    private final AuthService authService;
    private final CatalogCopyService catalogCopyService;
    private final BranchAccess branchAccess;
    private final UserRepository userRepository;

    @GetMapping
    public OrganizationResponse get() {
        // The organization is resolved from the request's tenant context, never from an id in the
        // path or body.
        return organizationService.get(TenantContextHolder.requireTenantId());
    }

    @PatchMapping
    public OrganizationResponse rename(@Valid @RequestBody RenameOrganizationRequest request) {
        // By this point request.name() has already been validated as non-blank and at most 120
        // characters.
        return organizationService.rename(TenantContextHolder.requireTenantId(), request.name());
    }

    /** Switch the caller's active branch; returns the auth response for the target branch. */
    @PostMapping("/switch")
    public AuthResponse switchBranch(@Valid @RequestBody SwitchBranchRequest request,
                                     Authentication authentication) {
        return authService.switchBranch(authentication.getName(), request.restaurantId());
    }

    @PostMapping("/catalog-copy")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void copyCatalog(@Valid @RequestBody CatalogCopyRequest request, Authentication authentication) {
        // The authentication name is treated as the user's email; a name with no matching user is
        // refused as access denied rather than not found.
        User admin = userRepository.findByEmail(authentication.getName())
                .orElseThrow(() -> new AccessDeniedException("Unknown user"));
        // The copy target is always the request's current tenant, so only the source branch comes
        // from the body.
        UUID target = TenantContextHolder.requireTenantId();
        // An admin may copy only between two branches they can act in.
        if (!branchAccess.mayActIn(admin, request.sourceRestaurantId())
                || !branchAccess.mayActIn(admin, target)) {
            throw new AccessDeniedException("Not a branch of your organization");
        }
        // Reached only when both branch checks pass; the endpoint then answers 204 with no body.
        catalogCopyService.copy(request.sourceRestaurantId(), target);
    }
}
