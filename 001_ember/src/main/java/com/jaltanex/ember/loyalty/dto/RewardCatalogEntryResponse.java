package com.jaltanex.ember.loyalty.dto;

import com.jaltanex.ember.loyalty.model.LoyaltyTier;

/** Una recompensa del catálogo vista por un cliente, con si la tiene o no desbloqueada. */
public record RewardCatalogEntryResponse(
        Long id,
        String name,
        String description,
        LoyaltyTier requiredTier,
        boolean unlocked
) {}
