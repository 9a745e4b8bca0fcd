/*
 * Holds the first and last bill timestamps and the bill count.
 */
package com.jaltanex.ember.billing.repository;

import java.time.LocalDateTime;

public record BillActivityWindow(LocalDateTime firstBillAt, LocalDateTime lastBillAt, Long billCount) {
}
