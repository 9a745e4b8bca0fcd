/*
 * Persists one kitchen ticket per session, holding its KDS slip code. The unique constraint on
 * tenant and session enforces the one-per-session rule in the database, even if two confirmations
 * race.
 */
package com.jaltanex.ember.kitchen.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.TenantId;

/** The kitchen ticket of a session: its slip code. */
@Entity
@Table(name = "kitchen_orders", uniqueConstraints =
        @UniqueConstraint(columnNames = {"tenant_id", "session_id"}))
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KitchenOrder {

    // The database assigns the id from its identity column on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Hibernate fills this from the current tenant and limits queries to that tenant; the value is
    // never changed after insert.
    @TenantId
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    // Together with the tenant, identifies the session this ticket belongs to.
    @Column(name = "session_id", nullable = false)
    private String sessionId;

    /** Kitchen display slip number (KDS series). */
    @Column(nullable = false, length = 32)
    private String ticketCode;
}
