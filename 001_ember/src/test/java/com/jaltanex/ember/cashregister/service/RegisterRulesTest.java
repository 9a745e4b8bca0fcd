/*
 * Unit tests, with no Spring context, for two rules: a denomination breakdown must add up to its
 * declared total, and a cash shift has a 24-hour deadline.
 */
package com.jaltanex.ember.cashregister.service;

import com.jaltanex.ember.cashregister.model.CashShift;
import com.jaltanex.ember.cashregister.model.DenominationCount;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The denomination count and shift deadline rules that opening, closing and transfers rest on. */
class RegisterRulesTest {

    /**
     * Córdobas per US dollar, applied to the USD entries below.
     */
    private static final BigDecimal RATE = new BigDecimal("36.50");

    @Test
    void breakdownMustAddUpToTheTotalWithDollarsAtTheShiftRate() {
        // A null breakdown is accepted for any total, so a breakdown is optional.
        assertThatCode(() -> DenominationBreakdowns.validate(null, BigDecimal.TEN, null, "x")).doesNotThrowAnyException();
        // 1 x 100 + 3 x 0.50 córdobas, and 2 x 1 USD at 36.50.
        List<DenominationCount> mixed = List.of(new DenominationCount("NIO_B_100", 1),
                new DenominationCount("NIO_C_0.50", 3), new DenominationCount("USD_B_1", 2));
        // 100 + 3 × 0.50 + 2 × 1 × 36.50 = 100 + 1.50 + 73 = 174.50.
        assertThatCode(() -> DenominationBreakdowns.validate(mixed, new BigDecimal("174.50"), RATE, "x"))
                .doesNotThrowAnyException();
        assertThatThrownBy(() -> DenominationBreakdowns.validate(mixed, new BigDecimal("174"), RATE, "x"))
                .isInstanceOf(IllegalArgumentException.class).hasMessageContaining("adds up to");
        // With a USD entry in the list, a missing rate is an error rather than a zero conversion.
        assertThatThrownBy(() -> DenominationBreakdowns.validate(mixed, new BigDecimal("174.50"), null, "x"))
                .hasMessageContaining("exchange rate");
        assertThatThrownBy(() -> DenominationBreakdowns.validate(List.of(new DenominationCount("EUR_B_5", 1)),
                BigDecimal.ONE, RATE, "x")).hasMessageContaining("unknown denomination");
    }

    @Test
    void shiftIsOverdueAfterADayUnlessProlonged() {
        CashShiftDeadlineService deadlines = new CashShiftDeadlineService();
        LocalDateTime opened = LocalDateTime.of(2026, 3, 1, 8, 0);
        CashShift shift = CashShift.builder().openedAt(opened).build();
        // The deadline is inclusive: exactly 24 hours after opening is not yet overdue, and one
        // second later is.
        assertThat(deadlines.isOverdue(shift, opened.plusHours(24))).isFalse();
        assertThat(deadlines.isOverdue(shift, opened.plusHours(24).plusSeconds(1))).isTrue();
        // A prolongation moves the deadline to 30 hours, so 29 hours is fine again.
        shift.setProlongedUntil(opened.plusHours(30));
        assertThat(deadlines.isOverdue(shift, opened.plusHours(29))).isFalse();
        // A shift with no openedAt is not reported overdue.
        assertThat(deadlines.isOverdue(CashShift.builder().build(), opened)).isFalse();
    }
}
