package com.jaltanex.ember.cashregister.model;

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

import org.hibernate.annotations.TenantId;

/**
 * The tenant's daily cash shift: the main drawer and its registers. The totals are frozen at
 * close; user references are user ids.
 */
@Entity
@Table(name = "cash_shifts")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CashShift {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @TenantId
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    private Integer shiftNumber;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private CashShiftStatus status;

    /** How many counter registers the shift has (slots 1..registerCount). */
    private int registerCount;

    /** Córdobas per US dollar, for counts with USD notes; may be null. */
    @Column(precision = 12, scale = 4)
    private BigDecimal exchangeRate;

    /**
     * Holds a user id. The client view shows the user's name, or this id when it does not resolve.
     */
    private String openedBy;
    /**
     * With no prolongedUntil, the deadline is this plus 24 hours. When this is null too, the shift
     * has no deadline and is never overdue.
     */
    private LocalDateTime openedAt;

    /** A prolonged shift is overdue only after this moment; null = the standard duration. */
    private LocalDateTime prolongedUntil;

    private String closedBy;
    private LocalDateTime closedAt;

    /**
     * The money columns below keep two decimals and up to 10 integer digits.
     */
    @Column(precision = 12, scale = 2)
    private BigDecimal openingFloat;
    @Column(precision = 12, scale = 2)
    private BigDecimal totalCashSales;
    @Column(precision = 12, scale = 2)
    private BigDecimal totalDigitalSales;
    @Column(precision = 12, scale = 2)
    private BigDecimal totalCashIn;
    @Column(precision = 12, scale = 2)
    private BigDecimal totalCashOut;
    @Column(precision = 12, scale = 2)
    private BigDecimal expectedCash;
    @Column(precision = 12, scale = 2)
    private BigDecimal countedCash;
    @Column(precision = 12, scale = 2)
    private BigDecimal variance;
    /** The main drawer's variance plus every register's variance. */
    @Column(precision = 12, scale = 2)
    private BigDecimal consolidatedVariance;

    /**
     * The column caps the notes at 500 characters.
     */
    @Column(length = 500)
    private String closeNotes;
}
