package com.jaltanex.ember.organization.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * Totals cover the whole organization; each Branch entry holds one branch's slice of them.
 */
public record OrganizationSummaryResponse(
        BigDecimal totalRevenue,
        long paidBillCount,
        BigDecimal averageOrderValue,
        long activeSessions,
        List<Branch> branches) {

    /**
     * One branch's slice of the group. {@code sharePercent} is its revenue as a percent of the total.
     */
    public record Branch(UUID id, String name, BigDecimal revenue, long paidBillCount,
                         BigDecimal averageOrderValue, BigDecimal sharePercent) {
    }
}
