package com.jaltanex.ember.organization.service;

import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.organization.repository.OrganizationRepository;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantStatus;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;

import java.util.Objects;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The branch-membership rule: a user may act in a tenant when it is their home
 * tenant or another tenant of the same organization. Used for branch switching,
 * login-time restoration of the last branch, and explicit tenant checks.
 */
@Component
@RequiredArgsConstructor
public class BranchAccess {

    private final RestaurantRepository restaurantRepository;
    private final OrganizationRepository organizationRepository;

    /** Active and not branch-locked. */
    public static boolean usable(Restaurant restaurant) {
        // Both conditions are needed; a branch-locked active branch is not usable.
        return restaurant.getStatus() == RestaurantStatus.ACTIVE && !restaurant.isBranchLocked();
    }

    /**
     * Resolves a just-logged-in admin's tenant: their remembered branch when it is
     * still in the same organization and usable, otherwise their home branch.
     */
    public UUID loginTenant(User admin) {
        UUID home = admin.getRestaurantId().getId();
        UUID last = admin.getLastBranchId();
        // No remembered branch, or it is the home one, means no lookup is needed.
        if (last == null || last.equals(home)) {
            return home;
        }
        // A remembered branch that vanished, left the organization, or became unusable silently
        // falls back to home instead of failing login.
        return restaurantRepository.findById(last)
                .filter(branch -> sameOrganization(home, branch) && usable(branch))
                .map(Restaurant::getId)
                .orElse(home);
    }

    /**
     * Whether the admin may act in the tenant.
     *
     * <p>This is broader than {@link #requireSwitchable}: a branch-locked or inactive
     * sibling stays allowed, while a DELETED sibling does not. The admin's own home
     * tenant is always allowed, whatever its status.
     */
    public boolean mayActIn(User admin, UUID tenantId) {
        // A user with no home tenant may act nowhere.
        if (admin.getRestaurantId() == null || tenantId == null) {
            return false;
        }
        UUID home = admin.getRestaurantId().getId();
        // Home is allowed before any status check, so even a deleted home tenant passes.
        if (home.equals(tenantId)) {
            return true;
        }
        return restaurantRepository.findById(tenantId)
                .filter(branch -> branch.getStatus() != RestaurantStatus.DELETED
                        && sameOrganization(home, branch))
                .isPresent();
    }

    /**
     * Resolves an explicit branch-switch target or throws. Non-siblings throw
     * not-found, so a foreign tenant id can never be confirmed to exist.
     *
     * @throws ResourceNotFoundException the target does not exist, is not a sibling, or is deleted
     * @throws IllegalStateException     the target is not active or is branch-locked
     */
    public Restaurant requireSwitchable(User admin, UUID targetId) {
        // Assumes the admin has a home tenant; unlike mayActIn there is no null guard.
        UUID home = admin.getRestaurantId().getId();
        Restaurant target = restaurantRepository.findById(targetId)
                .filter(branch -> branch.getId().equals(home) || sameOrganization(home, branch))
                .filter(branch -> branch.getStatus() != RestaurantStatus.DELETED)
                .orElseThrow(() -> new ResourceNotFoundException("Branch not found: " + targetId));
        // Runs after the not-found checks, so this message is only ever shown for a tenant the
        // admin may see.
        if (!usable(target)) {
            throw new IllegalStateException("Esta sucursal no está disponible.");
        }
        return target;
    }

    /**
     * Whether a tenant belongs to an organization but is not its principal.
     */
    public boolean isExtraBranch(UUID tenantId) {
        // False when the tenant or its organization does not exist, or when it has no
        // organization.
        return restaurantRepository.findById(tenantId)
                .map(Restaurant::getOrganizationId)
                .flatMap(organizationRepository::findById)
                .map(org -> !org.getPrincipalRestaurantId().equals(tenantId))
                .orElse(false);
    }

    private boolean sameOrganization(UUID homeId, Restaurant other) {
        // Without this, two tenants with null organization ids would compare equal below.
        if (other.getOrganizationId() == null) {
            return false;
        }
        return restaurantRepository.findById(homeId)
                .map(home -> Objects.equals(home.getOrganizationId(), other.getOrganizationId()))
                .orElse(false);
    }
}
