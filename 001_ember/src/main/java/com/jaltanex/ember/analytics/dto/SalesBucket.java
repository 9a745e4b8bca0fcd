package com.jaltanex.ember.analytics.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

/** Net revenue and paid bills of one period; {@code bucketEnd} is its last day. */
public record SalesBucket(LocalDate bucketStart, LocalDate bucketEnd, BigDecimal revenue, long paidBillCount) {
}
