package com.jaltanex.ember.billing.dto;

import com.jaltanex.ember.billing.model.DiscountType;

import java.math.BigDecimal;

/** A bill's active discount as staff see it, with user names instead of ids. */
public record DiscountView(
        DiscountType type,
        BigDecimal value,
        BigDecimal amount,
        String reason,
        String itemsNote,
        String appliedByName,
        String authorizedByName
) {
}
