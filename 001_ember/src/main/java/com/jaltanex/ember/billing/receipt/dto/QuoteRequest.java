package com.jaltanex.ember.billing.receipt.dto;

import com.jaltanex.ember.restaurant.model.BillingPeriod;

import jakarta.validation.constraints.NotBlank;

import java.math.BigDecimal;

/**
 * Just enough to price the next payment.
 */
public record QuoteRequest(
        @NotBlank(message = "Price option is required")
        String priceOption,
        BigDecimal manualAmountUsd,
        BillingPeriod manualPeriod
) {
}
