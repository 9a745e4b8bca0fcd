package com.jaltanex.ember.billing.receipt.dto;

import com.jaltanex.ember.platform.model.dto.PlatformRestaurantSummaryResponse;

/**
 * The renewed restaurant together with its receipt.
 */
public record RenewWithReceiptResponse(PlatformRestaurantSummaryResponse restaurant, ReceiptResponse receipt) {
}
