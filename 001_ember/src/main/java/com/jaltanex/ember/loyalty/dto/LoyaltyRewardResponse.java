/*
 * Carries one loyalty reward in responses: its text, required tier, whether active, and creation
 * time.
 */
package com.jaltanex.ember.loyalty.dto;

import com.jaltanex.ember.loyalty.model.LoyaltyTier;

import java.time.LocalDateTime;

public record LoyaltyRewardResponse(
        Long id,
        String name,
        String description,
        LoyaltyTier requiredTier,
        boolean active,
        LocalDateTime createdAt
) {}
