/*
 * Holds the revenue total for one calendar day, given as year, month and day.
 */
package com.jaltanex.ember.billing.repository;

import java.math.BigDecimal;
import java.time.LocalDate;

public record PaymentDailyRevenue(Integer year, Integer month, Integer day, BigDecimal revenue) {
    public LocalDate date() {
        // Throws if a part is null when unboxed or the parts form no valid date.
        return LocalDate.of(year, month, day);
    }
}
