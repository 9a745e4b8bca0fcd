/*
 * JPA entity for a row of `subscription_receipts`, built through the Lombok builder and saved once
 * at issue time. Almost every column is `updatable = false`, so JPA writes it only in the INSERT
 * and leaves it out of later UPDATEs, even if a setter changes the field. Only the `emailed*` and
 * `void*` columns and the `@Version` counter change after insert. `isVoided()` derives the void
 * state from `voidedAt`.
 */
package com.jaltanex.ember.billing.receipt.model;

import com.jaltanex.ember.restaurant.model.BillingPeriod;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Comprobante de suscripción. Snapshot de la factura emitida al registrar el pago
 * de una suscripción.
 *
 * El snapshot de identidad (restaurante, admin, RUC) se fija al emitir y no es una
 * relación con `restaurants`. Solo se actualizan los campos de auditoría `emailed*`
 * y `void*`.
 */
@Entity
@Table(name = "subscription_receipts")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SubscriptionReceipt {

    /**
     * This is null on a built, unsaved receipt. The persistence provider assigns a UUID when the
     * entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /** Folio único del comprobante. */
    @Column(nullable = false, unique = true, updatable = false)
    private int number;

    /** Código de acceso único del comprobante. */
    @Column(nullable = false, unique = true, updatable = false, length = 20)
    private String code;

    // ---- Snapshot de identidad ----

    @Column(name = "restaurant_id", nullable = false, updatable = false)
    private UUID restaurantId;

    @Column(name = "restaurant_name", nullable = false, updatable = false)
    private String restaurantName;

    /**
     * Unlike the restaurant name, `admin_name`, `admin_email` and `ruc` have no `nullable =
     * false`, so these snapshot fields may be null.
     */
    @Column(name = "admin_name", updatable = false)
    private String adminName;

    @Column(name = "admin_email", updatable = false, length = 254)
    private String adminEmail;

    @Column(updatable = false, length = 40)
    private String ruc;

    // ---- Suscripción (snapshot al emitir) ----

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, updatable = false, length = 20)
    private RestaurantPlan plan;

    /**
     * `EnumType.STRING` stores the constant's name, so renaming a constant breaks the reading of
     * existing rows. A name longer than 20 characters would not fit the column.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "deployment_mode", nullable = false, updatable = false, length = 20)
    private DeploymentMode deploymentMode;

    @Enumerated(EnumType.STRING)
    @Column(name = "billing_period", nullable = false, updatable = false, length = 20)
    private BillingPeriod billingPeriod;

    /**
     * `Instant` values are points on the UTC timeline, so the period bounds carry no time zone of
     * their own.
     */
    @Column(name = "period_start", nullable = false, updatable = false)
    private Instant periodStart;

    @Column(name = "period_end", nullable = false, updatable = false)
    private Instant periodEnd;

    // ---- Precio / pago ----

    @Column(name = "price_option", nullable = false, updatable = false, length = 30)
    private String priceOption;

    /** Nota del precio manual. */
    @Column(name = "manual_note", updatable = false, length = 300)
    private String manualNote;

    /**
     * `precision = 10, scale = 2` allows eight integer digits and two decimals, so the largest
     * value is 99999999.99.
     */
    @Column(name = "list_price_usd", nullable = false, updatable = false, precision = 10, scale = 2)
    private BigDecimal listPriceUsd;

    /** Descuento en USD sobre el precio de lista. */
    @Column(name = "discount_usd", nullable = false, updatable = false, precision = 10, scale = 2)
    private BigDecimal discountUsd;

    @Column(name = "amount_usd", nullable = false, updatable = false, precision = 10, scale = 2)
    private BigDecimal amountUsd;

    /**
     * A length of 3 fits three-letter currency names such as `USD` or `NIO`.
     */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, updatable = false, length = 3)
    private ReceiptCurrency currency;

    /** Tipo de cambio USD→NIO usado. */
    @Column(name = "exchange_rate", updatable = false, precision = 12, scale = 4)
    private BigDecimal exchangeRate;

    /**
     * Like `exchange_rate`, this column is nullable, unlike `amount_usd`. The rate keeps four
     * decimals, but the NIO amount keeps two.
     */
    @Column(name = "amount_nio", updatable = false, precision = 12, scale = 2)
    private BigDecimal amountNio;

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_method", nullable = false, updatable = false, length = 20)
    private ReceiptPaymentMethod paymentMethod;

    /** Referencia del pago. */
    @Column(name = "payment_reference", nullable = false, updatable = false, length = 120)
    private String paymentReference;

    /**
     * The issue time and issuer are fixed at insert and never rewritten.
     */
    @Column(name = "issued_at", nullable = false, updatable = false)
    private Instant issuedAt;

    @Column(name = "issued_by", nullable = false, updatable = false, length = 254)
    private String issuedBy;

    // ---- Envío (mutable) ----

    @Column(name = "emailed_at")
    private Instant emailedAt;

    /**
     * These columns are updatable, unlike the snapshot columns, so a later save can record the
     * send time and recipient.
     */
    @Column(name = "emailed_to", length = 254)
    private String emailedTo;

    // ---- Anulación (mutable) ----

    @Column(name = "voided_at")
    private Instant voidedAt;

    /**
     * This column is updatable, so a later save can set it together with `voidedAt` when the
     * receipt is voided.
     */
    @Column(name = "voided_by", length = 254)
    private String voidedBy;

    @Column(name = "void_reason", length = 300)
    private String voidReason;

    /** Optimistic locking. */
    @Version
    private Long version;

    /**
     * The result depends only on `voidedAt`. `voidedBy` and `voidReason` are not consulted, so
     * setting `voidedAt` alone marks the receipt as voided.
     */
    public boolean isVoided() {
        return voidedAt != null;
    }
}
