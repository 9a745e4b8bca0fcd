/*
 * Flattens a stored SubscriptionReceipt into an immutable API view: a restaurant snapshot, pricing
 * in USD and NIO, payment data and the issue, email and void trails.
 */
package com.jaltanex.ember.billing.receipt.dto;

import com.jaltanex.ember.billing.receipt.model.ReceiptCurrency;
import com.jaltanex.ember.billing.receipt.model.ReceiptPaymentMethod;
import com.jaltanex.ember.billing.receipt.model.SubscriptionReceipt;
import com.jaltanex.ember.restaurant.model.BillingPeriod;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * Component order is the contract for the positional constructor call in from. Many neighbours
 * share a type, such as the String admin fields or the three BigDecimal USD amounts, so a swapped
 * pair would still compile.
 */
public record ReceiptResponse(
        UUID id,
        int number,
        String code,
        UUID restaurantId,
        String restaurantName,
        String adminName,
        String adminEmail,
        String ruc,
        RestaurantPlan plan,
        DeploymentMode deploymentMode,
        BillingPeriod billingPeriod,
        Instant periodStart,
        Instant periodEnd,
        String priceOption,
        String manualNote,
        BigDecimal listPriceUsd,
        BigDecimal discountUsd,
        BigDecimal amountUsd,
        ReceiptCurrency currency,
        BigDecimal exchangeRate,
        BigDecimal amountNio,
        ReceiptPaymentMethod paymentMethod,
        String paymentReference,
        Instant issuedAt,
        String issuedBy,
        Instant emailedAt,
        String emailedTo,
        Instant voidedAt,
        String voidedBy,
        String voidReason,
        boolean voided
) {

    /**
     * Copies each getter into the matching component one for one, with no defaults or computation.
     * A null receipt throws NullPointerException at the first getter. voided comes from isVoided
     * rather than being inferred from voidedAt.
     */
    public static ReceiptResponse from(SubscriptionReceipt r) {
        return new ReceiptResponse(
                r.getId(), r.getNumber(), r.getCode(),
                r.getRestaurantId(), r.getRestaurantName(),
                r.getAdminName(), r.getAdminEmail(), r.getRuc(),
                r.getPlan(), r.getDeploymentMode(), r.getBillingPeriod(),
                r.getPeriodStart(), r.getPeriodEnd(),
                r.getPriceOption(), r.getManualNote(),
                r.getListPriceUsd(), r.getDiscountUsd(), r.getAmountUsd(),
                r.getCurrency(), r.getExchangeRate(), r.getAmountNio(),
                r.getPaymentMethod(), r.getPaymentReference(),
                r.getIssuedAt(), r.getIssuedBy(),
                r.getEmailedAt(), r.getEmailedTo(),
                r.getVoidedAt(), r.getVoidedBy(), r.getVoidReason(), r.isVoided()
        );
    }
}
