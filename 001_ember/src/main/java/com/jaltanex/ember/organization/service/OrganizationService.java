/*
 * Looks up the organization that owns the current tenant's restaurant and lists its non-deleted
 * branches in creation order. Supports renaming the organization and supplies the usable branch
 * list that the analytics code reads. Every public method starts from requireOrganization, so a
 * tenant without an organization fails the same way everywhere.
 */
package com.jaltanex.ember.organization.service;

import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.organization.dto.BranchResponse;
import com.jaltanex.ember.organization.dto.OrganizationResponse;
import com.jaltanex.ember.organization.model.Organization;
import com.jaltanex.ember.organization.repository.OrganizationRepository;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantStatus;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Organization directory and rename. Other services resolve the accessible branch set through
 * {@link #usableBranches}.
 */
@Service
@RequiredArgsConstructor
public class OrganizationService {

	private final RestaurantRepository restaurantRepository;
	private final OrganizationRepository organizationRepository;

	@Transactional(readOnly = true)
	public OrganizationResponse get(UUID currentTenantId) {
		// The response is built inside the read-only transaction.
		return toResponse(requireOrganization(currentTenantId), currentTenantId);
	}

	@Transactional
	public OrganizationResponse rename(UUID currentTenantId, String name) {
		Organization organization = requireOrganization(currentTenantId);
		// Surrounding whitespace is removed before storing, so "  North  " is saved as "North".
		organization.setName(name.strip());
		// The response is built from the same renamed entity, so it shows the new name.
		organizationRepository.save(organization);
		return toResponse(organization, currentTenantId);
	}

	/**
	 * The non-deleted branches of the current tenant's organization that {@link BranchAccess} deems
	 * usable, in creation order.
	 */
	@Transactional(readOnly = true)
	public List<Restaurant> usableBranches(UUID currentTenantId) {
		// Deleted branches are removed first, then the usability filter runs; creation order is
		// kept throughout.
		return branchesOf(requireOrganization(currentTenantId)).stream()
				.filter(BranchAccess::usable)
				.toList();
	}

	private Organization requireOrganization(UUID currentTenantId) {
		// A missing restaurant, a null organization id and a missing organization all end in the
		// same ResourceNotFoundException, because Optional.map turns a null result into an empty
		// Optional.
		return restaurantRepository.findById(currentTenantId)
				.map(Restaurant::getOrganizationId)
				.flatMap(organizationRepository::findById)
				.orElseThrow(() -> new ResourceNotFoundException("This restaurant has no organization"));
	}

	// Branch membership is the restaurant's organization id, so the member list is a query.
	private List<Restaurant> branchesOf(Organization organization) {
		// Deleted restaurants are filtered in memory after the query, which already sorts by
		// creation time.
		return restaurantRepository.findByOrganizationIdOrderByCreatedAtAsc(organization.getId()).stream()
				.filter(r -> r.getStatus() != RestaurantStatus.DELETED)
				.toList();
	}

	private OrganizationResponse toResponse(Organization organization, UUID currentTenantId) {
		// Each branch is flagged as principal when its id matches the organization's principal
		// restaurant id, and as current when it matches the caller's tenant id.
		List<BranchResponse> branches = branchesOf(organization).stream()
				.map(r -> new BranchResponse(r.getId(), r.getName(), r.getSlug(), r.getStatus(),
						r.isBranchLocked(), r.getId().equals(organization.getPrincipalRestaurantId()),
						r.getId().equals(currentTenantId)))
				.toList();
		return new OrganizationResponse(organization.getId(), organization.getName(), branches);
	}
}
