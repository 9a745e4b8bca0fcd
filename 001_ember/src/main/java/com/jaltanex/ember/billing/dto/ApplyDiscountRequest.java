package com.jaltanex.ember.billing.dto;

import com.jaltanex.ember.billing.model.DiscountType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;

/**
 * A waiter's discount. {@code value} is for PERCENT and AMOUNT, {@code courtesyItemIds} for
 * COURTESY; the authorizer pair is needed for a courtesy or a discount above the waiter limit.
 */
public record ApplyDiscountRequest(
        @NotNull DiscountType type,
        BigDecimal value,
        @NotBlank @Size(max = 300) String reason,
        List<String> courtesyItemIds,
        String authorizerEmail,
        String authorizerPin
) {
}
