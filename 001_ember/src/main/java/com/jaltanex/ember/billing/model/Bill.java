/*
 * JPA entity for the bills table, with setters and a builder and no logic of its own; amounts keep
 * two decimals and up to ten digits before the point. tenantId, sessionId and createdAt are
 * written only on insert, and of the amount columns only total is required.
 */
package com.jaltanex.ember.billing.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A session's bill: the items subtotal, the discount, the tax split and the total, with the
 * sequential number stamped by BillIssuer. Voiding stamps who (a user id), when and why.
 */
@Entity
@Table(name = "bills")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Bill {

    /**
     * Assigned by the database on insert, so it is null on a bill not yet saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    /**
     * The same id string as the Session's, which analytics uses to look sessions up.
     */
    @Column(name = "session_id", nullable = false, updatable = false, length = 64)
    private String sessionId;

    /**
     * Stored by name, so renaming a constant would leave stored rows that no longer map.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private BillStatus status;

    /** Null until BillIssuer stamps it. */
    @Column(name = "bill_number")
    private Integer billNumber;

    @Column(name = "bill_code", length = 40)
    private String billCode;

    @Column(name = "issued_at")
    private LocalDateTime issuedAt;

    @Column(name = "items_subtotal", precision = 12, scale = 2)
    private BigDecimal itemsSubtotal;

    @Column(name = "discount_amount", precision = 12, scale = 2)
    private BigDecimal discountAmount;

    @Column(precision = 12, scale = 2)
    private BigDecimal subtotal;

    /** A percent, e.g. 15. */
    @Column(name = "tax_rate", precision = 6, scale = 2)
    private BigDecimal taxRate;

    @Column(name = "tax_included")
    private Boolean taxIncluded;

    @Column(name = "tax_amount", precision = 12, scale = 2)
    private BigDecimal taxAmount;

    /**
     * Required; analytics sums it over paid bills.
     */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal total;

    /**
     * Analytics ranges and daily buckets use this time, not issuedAt.
     */
    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    /**
     * findVoidedBetween ranges over this time, not createdAt.
     */
    @Column(name = "voided_at")
    private LocalDateTime voidedAt;

    /** User id of who voided the bill. */
    @Column(name = "voided_by", length = 64)
    private String voidedBy;

    @Column(name = "void_reason", length = 300)
    private String voidReason;
}
