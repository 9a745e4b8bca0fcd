/*
 * Holds a bill count for one calendar day, given as year, month and day.
 */
package com.jaltanex.ember.billing.repository;

import java.time.LocalDate;

public record BillDailyOrders(Integer year, Integer month, Integer day, Long billCount) {
    public LocalDate date() {
        // Throws if a part is null when unboxed or the parts form no valid date.
        return LocalDate.of(year, month, day);
    }
}
