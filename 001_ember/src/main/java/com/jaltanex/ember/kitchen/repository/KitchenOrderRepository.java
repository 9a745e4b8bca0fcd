/*
 * Spring Data JPA access to kitchen orders with Long keys, plus a lookup of one order by tenant
 * and session id.
 */
package com.jaltanex.ember.kitchen.repository;

import com.jaltanex.ember.kitchen.model.KitchenOrder;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KitchenOrderRepository extends JpaRepository<KitchenOrder, Long> {

    Optional<KitchenOrder> findByTenantIdAndSessionId(UUID tenantId, String sessionId);
}
