/*
 * JPA entity for one table hold. It is stored as a row of the reservations table, with
 * Lombok-generated accessors, builder and constructors. Status and release reason are stored as
 * enum names. The release fields stay null while the row is BOOKED. They are filled either by a
 * manager release or by the bulk no-show update, and that bulk update bumps the version itself.
 */
package com.jaltanex.ember.reservation.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.TenantId;

/**
 * A table held against a future booking. A plain row, not an aggregate.
 */
@Entity
@Table(name = "reservations")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Reservation {

    /**
     * Null until the first save, because Hibernate assigns a UUID on persist; builders leave it
     * unset.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /** Hibernate-filtered via {@code @TenantId}. */
    @TenantId
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    /**
     * A bare id, not a JPA relation, so the table number is looked up separately when responses
     * are built.
     */
    @Column(name = "table_id", nullable = false)
    private UUID tableId;

    /** Exact UTC instant — compared against "now UTC" for expiry. */
    @Column(name = "reserved_for", nullable = false)
    private Instant reservedFor;

    @Column(name = "party_size", nullable = false)
    private int partySize;

    @Column(name = "customer_name", nullable = false, length = 120)
    private String customerName;

    @Column(name = "customer_phone", length = 40)
    private String customerPhone;

    @Column(length = 300)
    private String notes;

    /**
     * Stored by name, so renaming a constant breaks the existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private ReservationStatus status;

    @Enumerated(EnumType.STRING)
    @Column(name = "release_reason", length = 20)
    private ReleaseReason releaseReason;

    @Column(name = "release_note", length = 300)
    private String releaseNote;

    /** Email of the creating user — the audit trail, loose coupling to the account. */
    @Column(name = "created_by", nullable = false)
    private String createdBy;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    /**
     * The bulk no-show update leaves this null and sets only releasedAt.
     */
    @Column(name = "released_by")
    private String releasedBy;

    @Column(name = "released_at")
    private Instant releasedAt;

    /** Optimistic lock. */
    @Version
    @Column(nullable = false)
    private long version;
}
