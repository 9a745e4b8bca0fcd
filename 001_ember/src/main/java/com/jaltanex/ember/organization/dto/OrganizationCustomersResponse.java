package com.jaltanex.ember.organization.dto;

import com.jaltanex.ember.analytics.dto.SalesGranularity;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Group-level customer-acquisition trend across an organization's branches — how many distinct
 * customers were recorded, and their visits, in each period bucket.
 */
public record OrganizationCustomersResponse(
        SalesGranularity granularity,
        List<OrganizationSalesResponse.BranchRef> branches,
        long totalCustomers,
        long totalVisits,
        List<Bucket> buckets) {

    /** One period's customers and visits — {@code customersByBranch} is keyed by branch id. */
    public record Bucket(
            LocalDate bucketStart,
            LocalDate bucketEnd,
            long customers,
            long visits,
            Map<UUID, Long> customersByBranch) {
    }
}
