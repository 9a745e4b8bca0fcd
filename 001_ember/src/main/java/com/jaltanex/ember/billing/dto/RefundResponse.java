package com.jaltanex.ember.billing.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/** One refund of a payment, with who refunded it (a name) and its credit note. */
public record RefundResponse(
        Long id,
        BigDecimal amount,
        String reason,
        String refundedByName,
        LocalDateTime createdAt,
        String creditNoteCode
) {
}
