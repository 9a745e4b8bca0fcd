package com.jaltanex.ember.billing.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/** One payment with its refunded and remaining amounts, its table and who took it (a name). */
public record PaymentResponse(
        Long id,
        Long billId,
        String billCode,
        String participantName,
        BigDecimal amount,
        String method,
        String status,
        LocalDateTime createdAt,
        BigDecimal refunded,
        BigDecimal remaining,
        Integer tableNumber,
        String tableLabel,
        String processedByName,
        String gatewayRef,
        Long registerSessionId
) {
}
