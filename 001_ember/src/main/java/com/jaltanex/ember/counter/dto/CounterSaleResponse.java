/*
 * Outcome of a counter sale: session, bill, kitchen and payment identifiers, the turn number, the
 * service type and the cash amounts.
 */
package com.jaltanex.ember.counter.dto;

import java.math.BigDecimal;

public record CounterSaleResponse(
        String sessionId,
        Long billId,
        String billCode,
        String kitchenCode,
        int turn,
        String serviceType,
        BigDecimal total,
        BigDecimal cashReceived,
        BigDecimal change,
        Long paymentId
) {
}
