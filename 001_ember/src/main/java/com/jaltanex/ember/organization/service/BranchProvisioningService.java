package com.jaltanex.ember.organization.service;

import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.organization.event.BranchCreatedEvent;
import com.jaltanex.ember.organization.model.Organization;
import com.jaltanex.ember.organization.repository.OrganizationRepository;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provisions an additional branch of an organization. It creates a sibling
 * {@code restaurants} row joined by {@code organization_id}, inheriting the
 * principal's plan, then lets {@link BranchSetupListener} finish the setup after
 * commit — settings copy always, the menu per the admin's choice (both best-effort).
 */
@Service
@RequiredArgsConstructor
public class BranchProvisioningService {

    private final RestaurantRepository restaurantRepository;
    private final OrganizationRepository organizationRepository;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Shared eligibility check: only a non-demo Enterprise tenant in the cloud can
     * have branches.
     *
     * @throws IllegalArgumentException the tenant is not an eligible non-demo Enterprise cloud tenant
     */
    public static void requireCanHaveBranches(Restaurant restaurant) {
        // Demo status is checked together with the plan, so a demo Enterprise tenant gets the plan
        // message.
        if (restaurant.getPlan() != RestaurantPlan.ENTERPRISE || restaurant.isDemo()) {
            throw new IllegalArgumentException(
                    "Solo un restaurante Enterprise (no demo) puede tener sucursales.");
        }
        if (restaurant.getDeploymentMode() != DeploymentMode.CLOUD) {
            throw new IllegalArgumentException("Las sucursales son solo para Ember en la nube.");
        }
    }

    /**
     * Creates a sibling branch of the given principal and schedules its settings
     * (and menu, when requested) inheritance, performed after commit by
     * {@link BranchSetupListener} via {@link BranchCreatedEvent}.
     *
     * @param principalId the organization's principal restaurant
     * @param name        display name of the new branch
     * @param slug        slug of the new branch; must not be in use yet
     * @param copyMenu    copy the principal's menu into the new branch (settings always)
     * @throws ResourceNotFoundException the principal does not exist
     * @throws IllegalArgumentException  the principal is not eligible or not the organization's
     *                                   principal, or the slug is taken
     */
    @Transactional
    public Restaurant addBranch(UUID principalId, String name, String slug,
                                boolean copyMenu) {
        Restaurant principal = restaurantRepository.findById(principalId)
                .orElseThrow(() -> new ResourceNotFoundException("Restaurant not found: " + principalId));
        requireCanHaveBranches(principal);
        // Checked before the organization is created, so a taken slug leaves the principal
        // unchanged.
        if (restaurantRepository.existsBySlug(slug)) {
            throw new IllegalArgumentException("Slug already in use: " + slug);
        }

        // Creates the organization on first use, with this restaurant as its principal.
        Organization organization = organizationOf(principal);
        // Only reached for an existing organization in practice; a freshly created one always
        // names this principal.
        if (!organization.getPrincipalRestaurantId().equals(principal.getId())) {
            throw new IllegalArgumentException(
                    "Las sucursales se agregan desde la sucursal principal.");
        }

        // Deployment mode is set to CLOUD outright; requireCanHaveBranches already ensured the
        // principal is cloud.
        Restaurant branch = restaurantRepository.save(Restaurant.builder()
                .name(name)
                .slug(slug)
                .organizationId(organization.getId())
                // Plan, billing period, status, timezone and currency are inherited from the principal.
                .plan(principal.getPlan())
                .planStartedAt(principal.getPlanStartedAt())
                .billingPeriod(principal.getBillingPeriod())
                .planPeriodEnd(principal.getPlanPeriodEnd())
                .status(principal.getStatus())
                .deploymentMode(DeploymentMode.CLOUD)
                .timezone(principal.getTimezone())
                .currency(principal.getCurrency())
                .build());

        // Published inside the transaction; the listener receives it only after commit, so setup
        // never sees an uncommitted branch.
        eventPublisher.publishEvent(new BranchCreatedEvent(principal.getId(), branch.getId(), copyMenu));

        return branch;
    }

    private Organization organizationOf(Restaurant principal) {
        if (principal.getOrganizationId() != null) {
            // The restaurant's organization id is expected to point at an existing row; a missing
            // one throws NoSuchElementException.
            return organizationRepository.findById(principal.getOrganizationId()).orElseThrow();
        }
        Organization organization = organizationRepository.save(Organization.builder()
                .name(principal.getName())
                .principalRestaurantId(principal.getId())
                .build());
        // Links the principal to the new organization so later calls find it instead of creating
        // another.
        principal.setOrganizationId(organization.getId());
        restaurantRepository.save(principal);
        return organization;
    }
}
