package com.jaltanex.ember.billing.receipt.dto;

import com.jaltanex.ember.billing.receipt.model.ReceiptCurrency;
import com.jaltanex.ember.billing.receipt.model.ReceiptPaymentMethod;
import com.jaltanex.ember.restaurant.model.BillingPeriod;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

/**
 * Payment data entered by the admin: the chosen price option, currency, method and reference.
 */
public record PaymentDetails(
        @NotBlank(message = "Price option is required")
        String priceOption,
        BigDecimal manualAmountUsd,
        BillingPeriod manualPeriod,
        @Size(max = 300, message = "Manual note is at most 300 characters")
        String manualNote,
        @NotNull(message = "Currency is required")
        ReceiptCurrency currency,
        BigDecimal exchangeRate,
        @NotNull(message = "Payment method is required")
        ReceiptPaymentMethod paymentMethod,
        @NotBlank(message = "Payment reference is required")
        @Size(max = 120, message = "Payment reference is at most 120 characters")
        String paymentReference,
        boolean sendEmail
) {
}
