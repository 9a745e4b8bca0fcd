/*
 * Result of a quote, giving the subtotal and total as BigDecimal amounts.
 */
package com.jaltanex.ember.counter.dto;

import java.math.BigDecimal;

public record CounterQuoteResponse(
        BigDecimal subtotal,
        BigDecimal total
) {
}
