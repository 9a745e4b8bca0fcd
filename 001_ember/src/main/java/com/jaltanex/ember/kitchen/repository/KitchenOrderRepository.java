package com.jaltanex.ember.kitchen.repository;

import com.jaltanex.ember.kitchen.model.KitchenOrder;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface KitchenOrderRepository extends JpaRepository<KitchenOrder, Long> {

    @Query("select k from KitchenOrder k where k.tenantId = :tenantId and k.sessionId = :sessionId")
    Optional<KitchenOrder> findByTenantIdAndSessionId(@Param("tenantId") UUID tenantId,
                                                      @Param("sessionId") String sessionId);
}
