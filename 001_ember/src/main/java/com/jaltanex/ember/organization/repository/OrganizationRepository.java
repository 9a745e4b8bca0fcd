/*
 * Spring Data JPA repository giving standard CRUD access to organizations keyed by UUID.
 */
package com.jaltanex.ember.organization.repository;

import com.jaltanex.ember.organization.model.Organization;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OrganizationRepository extends JpaRepository<Organization, UUID> {
}
