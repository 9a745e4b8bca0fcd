package com.jaltanex.ember.restaurant.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A tenant: its id is the tenant id every tenant-scoped row carries.
 */
@Entity
@Table(name = "restaurants")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Restaurant {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(nullable = false)
    private String name;

    /**
     * Unique across all restaurants; existsBySlug lets a caller check before the insert fails on
     * it.
     */
    @Column(nullable = false, unique = true)
    private String slug;

    /** Set when the restaurant is a branch of an organization. */
    @Column(name = "organization_id")
    private UUID organizationId;

    /**
     * Stored by name, and PlanGateService ranks plans by declaration order. Renaming a constant
     * breaks stored rows, and reordering changes who gets access.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private RestaurantPlan plan;

    @Column(name = "plan_started_at")
    private Instant planStartedAt;

    @Enumerated(EnumType.STRING)
    @Column(name = "billing_period", length = 20)
    private BillingPeriod billingPeriod;

    /** End of the paid period; past it the subscription is expired (SubscriptionAccess). */
    @Column(name = "plan_period_end")
    private Instant planPeriodEnd;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private RestaurantStatus status;

    /** Null is read as CLOUD. */
    @Enumerated(EnumType.STRING)
    @Column(name = "deployment_mode", length = 20)
    private DeploymentMode deploymentMode;

    /** IANA zone id; a missing or unknown one is read as UTC. */
    private String timezone;

    @Column(length = 10)
    private String currency;

    /**
     * Primitive and non-null, so a row never holds an unknown demo or pilot flag; both start
     * false.
     */
    @Column(nullable = false)
    private boolean demo;

    @Column(nullable = false)
    private boolean pilot;

    @Column(name = "branch_locked", nullable = false)
    private boolean branchLocked;

    @Column(name = "hub_released_at")
    private Instant hubReleasedAt;

    @Column(name = "hub_released_by")
    private String hubReleasedBy;

    /**
     * Set once and never updated. The PrePersist hook fills it only when it is still null, so a
     * builder may supply it.
     */
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @PrePersist
    void setCreatedAtOnPersist() {
        if (createdAt == null) {
            createdAt = Instant.now();
        }
    }
}
