package com.jaltanex.ember.organization.dto;

import com.jaltanex.ember.analytics.dto.SalesGranularity;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Group-level sales trend across an organization's branches, with the per-branch breakdown;
 * {@code revenueByBranch} is keyed by branch id.
 */
public record OrganizationSalesResponse(
        SalesGranularity granularity,
        List<BranchRef> branches,
        List<Bucket> buckets) {

    /** A branch reference — id for keying, name for display. */
    public record BranchRef(UUID id, String name) {
    }

    /** One period, with the group total and how it splits by branch. */
    public record Bucket(
            LocalDate bucketStart,
            LocalDate bucketEnd,
            BigDecimal revenue,
            long paidBillCount,
            Map<UUID, BigDecimal> revenueByBranch) {
    }
}
