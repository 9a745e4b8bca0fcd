package com.jaltanex.ember.referral.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.springframework.data.domain.Persistable;

/**
 * A referral code, owned by exactly one party: a restaurant or an ambassador. The
 * {@code restaurantId} and {@code ambassadorId} columns are each unique, so an owner
 * has at most one code.
 *
 * <p>The code itself is the primary key.
 */
@Entity
@Table(name = "referral_code")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ReferralCode implements Persistable<String> {

    /**
     * Application-assigned, at most 12 characters. Because isNew() always reports true, saving an
     * already-stored code through the repository attempts a duplicate insert on this key.
     */
    @Id
    @Column(length = 12)
    private String code;

    @Enumerated(EnumType.STRING)
    @Column(name = "owner_type", nullable = false, length = 20)
    private ReferralOwnerType ownerType;

    /** Owning restaurant, if the owner is a restaurant. */
    @Column(name = "restaurant_id", unique = true)
    private UUID restaurantId;

    /** Owning ambassador, if the owner is an ambassador. */
    @Column(name = "ambassador_id", unique = true)
    private UUID ambassadorId;

    /**
     * Set by Hibernate on insert and never updated afterwards, so a value given through the
     * builder is not what gets stored.
     */
    @CreationTimestamp
    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    // The code string is the identity and is assigned before the first save, so
    // newness can't be inferred from the id. Always reporting new makes save() an INSERT.
    @Transient
    public boolean isNew() { return true; }

    /**
     * Persistable identity is the code text itself.
     */
    @Override
    @Transient
    public String getId() { return code; }
}
