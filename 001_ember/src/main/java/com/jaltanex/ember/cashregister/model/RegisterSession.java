/*
 * Persists one register's life within a shift: who prepared it and for whom, when it opened and
 * closed, its opening float with an optional note-and-coin count, and the cash totals and variance
 * stored at close.
 */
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
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.TenantId;
import org.hibernate.type.SqlTypes;

/**
 * One counter register (caja) of a cash shift, from its preparation to its close. User references
 * are user ids; the totals are frozen at close.
 */
@Entity
@Table(name = "register_sessions")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RegisterSession {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @TenantId
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    @Column(nullable = false)
    private Long cashShiftId;

    /**
     * The register's position within its shift; RegisterSessionRepository checks whether a slot is
     * held by a register in given statuses.
     */
    private int slot;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private RegisterSessionStatus status;

    /**
     * The user the register is meant for; the repository can find registers by it before
     * operatorId is set.
     */
    private String assignedOperatorId;
    /** Set when the assignee opens the register. */
    private String operatorId;
    private String preparedBy;
    private String closedBy;

    private LocalDateTime preparedAt;
    private LocalDateTime openedAt;
    private LocalDateTime closedAt;

    @Column(precision = 12, scale = 2)
    private BigDecimal openingFloat;

    /**
     * Stored as a JSON value in one column rather than a child table; each entry names a
     * denomination id and a quantity.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    private List<DenominationCount> openingBreakdown;

    @JdbcTypeCode(SqlTypes.JSON)
    private List<DenominationCount> closingBreakdown;

    /**
     * A primitive, so a row built without it reads as false rather than null.
     */
    private boolean forceClosed;

    @Column(length = 500)
    private String closeNotes;

    /**
     * Money columns hold up to ten integer digits and two decimals (precision 12, scale 2).
     */
    @Column(precision = 12, scale = 2)
    private BigDecimal expectedCash;
    @Column(precision = 12, scale = 2)
    private BigDecimal countedCash;
    @Column(precision = 12, scale = 2)
    private BigDecimal variance;
    @Column(precision = 12, scale = 2)
    private BigDecimal totalCashSales;
    @Column(precision = 12, scale = 2)
    private BigDecimal totalCashIn;
    @Column(precision = 12, scale = 2)
    private BigDecimal totalCashOut;
}
