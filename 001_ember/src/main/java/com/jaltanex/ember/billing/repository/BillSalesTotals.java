package com.jaltanex.ember.billing.repository;

import java.math.BigDecimal;

/**
 * Bill count and summed sales; either value may come from an aggregate.
 */
public record BillSalesTotals(Long billCount, BigDecimal salesTotal) {
}
