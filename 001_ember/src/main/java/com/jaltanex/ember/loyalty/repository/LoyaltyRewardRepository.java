package com.jaltanex.ember.loyalty.repository;

import com.jaltanex.ember.loyalty.model.LoyaltyReward;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Rewards belong to one tenant; no query here crosses tenants.
 */
public interface LoyaltyRewardRepository extends JpaRepository<LoyaltyReward, Long> {
    // Obtener todos los premios disponibles (Solo activos)
    List<LoyaltyReward> findByTenantIdAndActiveTrue(UUID tenantId);
    // Obtener todos los premios del catálogo
    List<LoyaltyReward> findByTenantId(UUID tenantId);
}
