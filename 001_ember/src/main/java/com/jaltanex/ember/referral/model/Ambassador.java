/*
 * JPA entity for an individual who can own a referral code. The id is a generated UUID, createdAt
 * is filled just before the first persist, and the version column gives optimistic locking on
 * updates.
 */
package com.jaltanex.ember.referral.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
 * A field ambassador — an individual (not a restaurant) who can own a referral code.
 * New ambassadors are active by default.
 */
@Entity
@Table(name = "ambassador")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Ambassador {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(nullable = false, length = 120)
    private String name;

    @Column(length = 40)
    private String phone;

    @Column(length = 254)
    private String email;

    /**
     * Builder.Default keeps the true initializer when the builder leaves active unset; without it
     * the builder would produce false.
     */
    @Builder.Default
    @Column(nullable = false)
    private boolean active = true;

    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    @Version
    @Column(nullable = false)
    private Long version;

    @PrePersist
    void setCreatedAtOnPersist() {
        // A createdAt already set by the caller is kept, and only a null one gets the current
        // time.
        if (createdAt == null) {
            createdAt = Instant.now();
        }
    }
}
