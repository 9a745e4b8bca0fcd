/*
 * JPA entity for one refund, with its amount, reason, credit note number and code, and an optional
 * tax breakdown; it has no tenant column, so tenant filters go through the payment and then the
 * bill.
 */
package com.jaltanex.ember.billing.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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

/** A refund of (part of) a payment, with the credit note CreditNoteIssuer stamps on it. */
@Entity
@Table(name = "refunds")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Refund {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Eager by default, and Payment's bill is eager too, so loading a refund also loads its
     * payment and that payment's bill.
     */
    @ManyToOne(optional = false)
    @JoinColumn(name = "payment_id", nullable = false, updatable = false)
    private Payment payment;

    /**
     * Subtracted on the day of createdAt in daily revenue, whatever the payment's status.
     */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amount;

    @Column(length = 300)
    private String reason;

    /** User id of who refunded. */
    @Column(name = "refunded_by", length = 64)
    private String refundedBy;

    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    @Column(name = "credit_note_number")
    private Integer creditNoteNumber;

    @Column(name = "credit_note_code", length = 40)
    private String creditNoteCode;

    /**
     * The tax breakdown columns are nullable, unlike amount.
     */
    @Column(precision = 12, scale = 2)
    private BigDecimal subtotal;

    @Column(name = "tax_amount", precision = 12, scale = 2)
    private BigDecimal taxAmount;

    @Column(name = "tax_rate", precision = 6, scale = 2)
    private BigDecimal taxRate;
}
