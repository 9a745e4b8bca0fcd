package com.jaltanex.ember.billing.receipt.dto;

import com.jaltanex.ember.restaurant.model.BillingPeriod;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

/**
 * Quote input for a restaurant that does not exist yet, so mode and plan are sent explicitly.
 */
public record NewRestaurantQuoteRequest(
        @NotBlank(message = "Price option is required")
        String priceOption,
        @NotNull(message = "Mode is required")
        DeploymentMode mode,
        @NotNull(message = "Plan is required")
        RestaurantPlan plan,
        boolean pilot,
        BigDecimal manualAmountUsd,
        BillingPeriod manualPeriod
) {
}
