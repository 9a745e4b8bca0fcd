/*
 * Holds one paid bill's session id, total and creation time.
 */
package com.jaltanex.ember.billing.repository;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record PaidBillActivity(String sessionId, BigDecimal total, LocalDateTime createdAt) {
}
