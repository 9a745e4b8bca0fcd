package com.jaltanex.ember.analytics.dto;

import java.util.List;

/** A restaurant's sales series, one bucket per period of the range, oldest first. */
public record AnalyticsSalesResponse(List<SalesBucket> buckets) {
}
