/*
 * JPA entity for loyalty_accounts with database-generated identity ids. Tenant, user and creation
 * time are written on insert and never updated, because their columns are updatable = false; the
 * point total is the only mutable value.
 */
package com.jaltanex.ember.loyalty.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A customer's loyalty account in one restaurant: one per tenant and user.
 */
@Entity
@Table(name = "loyalty_accounts",
        uniqueConstraints = @UniqueConstraint(columnNames = {"tenant_id", "user_id"}))
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoyaltyAccount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Together with userId this pair is unique, so a second insert for the same tenant and user
    // fails in the database.
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    @Column(name = "user_id", nullable = false, updatable = false)
    private String userId;

    // A primitive int, so an account built without a value holds 0 rather than null.
    @Column(name = "total_points", nullable = false)
    private int totalPoints;

    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;
}
