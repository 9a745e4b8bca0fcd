/*
 * JPA entity for loyalty_rewards. Each row belongs to one tenant, carries a required name, the
 * minimum LoyaltyTier stored by enum name, and an active flag.
 */
package com.jaltanex.ember.loyalty.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A reward of a restaurant's catalog, unlocked from a loyalty tier on.
 */
@Entity
@Table(name = "loyalty_rewards")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoyaltyReward {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    @Column(nullable = false)
    private String name;

    /**
     * Optional; unlike name, this column is nullable.
     */
    private String description;

    /**
     * Stored as the constant's name in up to 20 characters, so renaming a LoyaltyTier constant
     * leaves existing rows unreadable, while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "required_tier", nullable = false, length = 20)
    private LoyaltyTier requiredTier;

    /**
     * Primitive boolean, so a builder call without active() yields false.
     */
    @Column(nullable = false)
    private boolean active;

    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;
}
