package com.jaltanex.ember.restaurant.repository;

import com.jaltanex.ember.restaurant.model.Restaurant;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * A restaurant id is a tenant id, so findById here is the tenant lookup.
 */
public interface RestaurantRepository extends JpaRepository<Restaurant, UUID> {

    /**
     * slug is unique, so checking first avoids a constraint failure on insert.
     */
    boolean existsBySlug(String slug);

    /**
     * Branches of one organization, oldest first.
     */
    List<Restaurant> findByOrganizationIdOrderByCreatedAtAsc(UUID organizationId);

    /**
     * Creates a restaurant under a given id (save would generate a new one): an active, non-demo
     * Hub restaurant on the FREE plan, as the offline Hub registration announces it.
     */
    @Modifying(flushAutomatically = true)
    @Query(value = """
            INSERT INTO restaurants (id, name, slug, plan, status, deployment_mode, demo, pilot,
                                     branch_locked, created_at)
            VALUES (:id, :name, :slug, 'FREE', 'ACTIVE', 'HUB', false, false, false, CURRENT_TIMESTAMP)
            """, nativeQuery = true)
    void insertWithId(@Param("id") UUID id, @Param("name") String name, @Param("slug") String slug);
}
