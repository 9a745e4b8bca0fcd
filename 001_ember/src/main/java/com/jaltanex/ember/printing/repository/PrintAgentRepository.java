/*
 * Spring Data JPA repository for print agents keyed by UUID, adding one derived per-tenant lookup.
 */
package com.jaltanex.ember.printing.repository;

import com.jaltanex.ember.printing.model.PrintAgent;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * CRUD access to {@link PrintAgent}.
 */
public interface PrintAgentRepository extends JpaRepository<PrintAgent, UUID> {

    /**
     * Derived from the tenantId property; a tenant with no agents gets an empty list.
     */
    List<PrintAgent> findByTenantId(UUID tenantId);
}
