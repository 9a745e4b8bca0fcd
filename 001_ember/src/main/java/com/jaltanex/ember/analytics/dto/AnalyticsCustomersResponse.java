package com.jaltanex.ember.analytics.dto;

import java.util.List;

/** A restaurant's customer series, one bucket per period of the range, oldest first. */
public record AnalyticsCustomersResponse(List<CustomerBucket> buckets) {
}
