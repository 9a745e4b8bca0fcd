package com.jaltanex.ember.analytics.dto;

import java.math.BigDecimal;

/**
 * A restaurant's period summary. {@code totalRevenue} is confirmed payments less refunds;
 * {@code averageOrderValue} is the paid bills' total over their count.
 */
public record AnalyticsSummaryResponse(
        BigDecimal totalRevenue,
        long paidBillCount,
        BigDecimal averageOrderValue,
        long activeSessions) {
}
