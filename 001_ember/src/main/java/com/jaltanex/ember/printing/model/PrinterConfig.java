/*
 * JPA entity for printer_configs. Hibernate's @TenantId fills tenantId from the current tenant on
 * insert and restricts queries to that tenant, and each printer points to its print agent by a raw
 * UUID.
 */
package com.jaltanex.ember.printing.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.TenantId;

/** A printer of a tenant, reached through the print agent it is attached to. */
@Entity
@Table(name = "printer_configs")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrinterConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @TenantId
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private PrinterRole role;

    /**
     * Primitive boolean, so false when not set through the builder.
     */
    private boolean active;

    /**
     * Required; a raw id with no JPA association to PrintAgent mapped.
     */
    @Column(nullable = false)
    private UUID agentId;
}
