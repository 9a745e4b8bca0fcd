package com.jaltanex.ember.analytics.dto;

import java.time.LocalDate;

/** Distinct customers and visits of one period; {@code bucketEnd} is its last day. */
public record CustomerBucket(LocalDate bucketStart, LocalDate bucketEnd, long customers, long visits) {
}
