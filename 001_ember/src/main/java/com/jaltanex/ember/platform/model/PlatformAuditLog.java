/*
 * JPA entity for platform_audit_log with generated UUID ids. The pre-persist callback stamps
 * createdAt only when the caller left it null, and updatable = false keeps it fixed after the
 * insert.
 */
package com.jaltanex.ember.platform.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
 * One console action of a platform operator, with the value before and after.
 */
@Entity
@Table(name = "platform_audit_log")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class PlatformAuditLog {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(name = "operator_id", nullable = false)
    private UUID operatorId;

    @Column(name = "operator_email", nullable = false, length = 254)
    private String operatorEmail;

    /** Null for actions that concern no restaurant. */
    @Column(name = "restaurant_id")
    private UUID restaurantId;

    /**
     * Required; at most 60 characters.
     */
    @Column(nullable = false, length = 60)
    private String action;

    /**
     * Both value columns are nullable and limited to 2000 characters.
     */
    @Column(name = "old_value", length = 2000)
    private String oldValue;

    @Column(name = "new_value", length = 2000)
    private String newValue;

    @Column(name = "created_at", nullable = false, updatable = false)
    private Instant createdAt;

    /**
     * Runs before the insert; a createdAt already set through the builder is kept as it is.
     */
    @PrePersist
    void setCreatedAtOnPersist() {
        if (createdAt == null) {
            createdAt = Instant.now();
        }
    }
}
