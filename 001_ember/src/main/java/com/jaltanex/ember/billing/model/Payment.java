/*
 * JPA entity for one payment, with method and status stored by name and amounts kept to two
 * decimals. Analytics sums CONFIRMED amounts by day, and PaymentRepository totals a register's
 * confirmed cash through registerSessionId.
 */
package com.jaltanex.ember.billing.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A payment against a bill. The bill is loaded with it, as every reader dereferences it. */
@Entity
@Table(name = "payments")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Payment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Eager by the JPA default for many-to-one, so loading a payment also loads its bill;
     * analytics filters payments by tenant through it.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "bill_id", nullable = false, updatable = false)
    private Bill bill;

    @Column(name = "participant_name", length = 120)
    private String participantName;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amount;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private PaymentMethod method;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private PaymentStatus status;

    /**
     * Daily revenue buckets use this time, not the bill's.
     */
    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    /** User id of who took the payment. */
    @Column(name = "processed_by", length = 64)
    private String processedBy;

    @Column(name = "gateway_ref", length = 120)
    private String gatewayRef;

    /**
     * Links the payment to a register; the register queries in PaymentRepository match on it.
     */
    @Column(name = "register_session_id")
    private Long registerSessionId;

    @Column(name = "cash_shift_id")
    private Long cashShiftId;
}
