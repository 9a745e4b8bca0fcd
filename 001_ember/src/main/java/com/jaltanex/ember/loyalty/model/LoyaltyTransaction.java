/*
 * JPA entity for loyalty_transactions. It points to its account and bill by raw ids, not JPA
 * associations, so loading one loads neither the account nor the bill.
 */
package com.jaltanex.ember.loyalty.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Points earned on one paid bill (a visit), kept on the loyalty account.
 */
@Entity
@Table(name = "loyalty_transactions")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoyaltyTransaction {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "loyalty_account_id", nullable = false)
    private Long loyaltyAccountId;

    /**
     * Nullable, so a transaction can be stored without a bill.
     */
    @Column(name = "bill_id")
    private Long billId;

    /**
     * Precision 12 and scale 2 allow ten digits before the point, e.g. 9999999999.99.
     */
    @Column(name = "amount_paid", nullable = false, precision = 12, scale = 2)
    private BigDecimal amountPaid;

    /**
     * Primitive int, so 0 when not set through the builder.
     */
    @Column(name = "points_earned", nullable = false)
    private int pointsEarned;

    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;
}
