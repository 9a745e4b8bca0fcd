/*
 * JPA entity for one applied discount, tied to its bill by a lazy many-to-one and with its type
 * stored by name. Amounts keep two decimals; applier and creation time are required, while the
 * authorizer and the removal fields may stay null.
 */
package com.jaltanex.ember.billing.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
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

/** A discount on a bill; it stays active until removedAt is stamped. User columns hold user ids. */
@Entity
@Table(name = "bill_discounts")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class BillDiscount {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lazy, so the bill is loaded only when first touched, which needs the persistence context to
     * still be open.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "bill_id", nullable = false, updatable = false)
    private Bill bill;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 16)
    private DiscountType type;

    /** The percent, the fixed amount, or (courtesy) the items' value. */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal value;

    /**
     * What was actually taken off the bill, unlike value, which for PERCENT holds the rate.
     */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal amount;

    @Column(nullable = false, length = 300)
    private String reason;

    @Column(name = "items_note", length = 500)
    private String itemsNote;

    /**
     * Always set, while authorizedBy below may be null.
     */
    @Column(name = "applied_by", nullable = false, length = 64)
    private String appliedBy;

    @Column(name = "authorized_by", length = 64)
    private String authorizedBy;

    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    @Column(name = "removed_by", length = 64)
    private String removedBy;

    @Column(name = "removed_at")
    private LocalDateTime removedAt;
}
