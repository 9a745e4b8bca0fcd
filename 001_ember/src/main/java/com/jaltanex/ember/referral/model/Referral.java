package com.jaltanex.ember.referral.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One referral = one referred restaurant attributed to one code. Moves through the
 * states of {@link ReferralStatus}.
 *
 * <p>{@code referredRestaurantId} is unique: a restaurant is referred by at most one
 * code.
 */
@Entity
@Table(name = "referral")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Referral {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /**
     * Uniqueness is enforced by the database, so a second referral for the same restaurant fails
     * on insert.
     */
    @Column(name = "referred_restaurant_id", nullable = false, unique = true)
    private UUID referredRestaurantId;

    /**
     * Plain code string rather than a relation to ReferralCode; its length matches that entity's
     * key column.
     */
    @Column(nullable = false, length = 12)
    private String code;

    /**
     * Stored by name, so renaming a ReferralStatus constant breaks existing rows while reordering
     * constants does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private ReferralStatus status;

    /** Optional free-text note. */
    @Column(length = 500)
    private String note;

    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    /** When the second payment was recorded. */
    @Column(name = "second_payment_at")
    private Instant secondPaymentAt;

    @Column(name = "reward_applied_at")
    private Instant rewardAppliedAt;

    @Column(name = "voided_at")
    private Instant voidedAt;

    /**
     * Optimistic lock: two writers moving the same referral through its states cannot both
     * succeed.
     */
    @Version
    @Column(nullable = false)
    private Long version;

    /**
     * Fills createdAt only when unset, so an explicitly supplied creation time is kept.
     */
    @PrePersist
    void setCreatedAtOnPersist() {
        if (createdAt == null) {
            createdAt = Instant.now();
        }
    }
}
