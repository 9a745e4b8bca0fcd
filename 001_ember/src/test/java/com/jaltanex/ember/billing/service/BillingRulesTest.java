/*
 * Plain unit tests with worked numbers for three static helpers: TaxBreakdown.of for tax added or
 * included, SplitRescaler.rescale for spreading a new total over splits, and CreditNoteTax.of for
 * the tax inside a refunded amount.
 */
package com.jaltanex.ember.billing.service;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillSplit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** The tax, split and credit-note rules that bills, discounts and refunds rest on. */
class BillingRulesTest {

    static BigDecimal d(String value) {
        return new BigDecimal(value);
    }

    static List<BigDecimal> amounts(List<BillSplit> splits) {
        return splits.stream().map(BillSplit::getAmount).toList();
    }

    static List<BillSplit> splits(String... amounts) {
        return Arrays.stream(amounts).map(a -> BillSplit.builder().amount(d(a)).build()).toList();
    }

    @Test
    void taxIsAddedOnTopOrTakenOutOfTheDiscountedItems() {
        // Tax added on top: 100 − 10 = 90.00, 15 % of 90 = 13.50, total 103.50, all at scale 2.
        TaxBreakdown added = TaxBreakdown.of(d("100"), d("10"), d("15"), false);
        assertThat(List.of(added.discountAmount(), added.subtotal(), added.taxAmount(), added.total()))
                .containsExactly(d("10.00"), d("90.00"), d("13.50"), d("103.50"));

        // The overload with no discount, with tax included: 121 / 1.21 = 100.00, and 121 − 100 =
        // 21.00.
        TaxBreakdown included = TaxBreakdown.of(d("121"), d("21"), true);
        assertThat(List.of(included.subtotal(), included.taxAmount(), included.total()))
                .containsExactly(d("100.00"), d("21.00"), d("121.00"));

        // A discount above the items is clamped; no rate means no tax.
        TaxBreakdown clamped = TaxBreakdown.of(d("20"), d("25"), null, false);
        // A discount of 25 on 20 becomes 20.00. With a null rate the tax is 0.00, and the total is
        // 0.00.
        assertThat(List.of(clamped.discountAmount(), clamped.taxAmount(), clamped.total()))
                .containsExactly(d("20.00"), d("0.00"), d("0.00"));
    }

    @Test
    void splitsAreRescaledToTheNewTotalToTheCent() {
        List<BillSplit> equal = splits("5", "5", "5");
        // The weights are equal, so each split gets 10 / 3 = 3.333…; the spare cent goes to the
        // first split, and 3.34 + 3.33 + 3.33 = 10.
        SplitRescaler.rescale(equal, d("10"));
        assertThat(amounts(equal)).containsExactly(d("3.34"), d("3.33"), d("3.33"));

        List<BillSplit> weighted = splits("30.00", "10.00");
        // With weights 3 : 1, 20.01 gives 15.0075 and 5.0025, which come out as 15.01 and 5.00 and
        // still sum to 20.01.
        SplitRescaler.rescale(weighted, d("20.01"));
        assertThat(amounts(weighted)).containsExactly(d("15.01"), d("5.00"));

        List<BillSplit> zero = splits("0", "0");
        // When every weight is zero, the total is split evenly: 7 / 2 = 3.50.
        SplitRescaler.rescale(zero, d("7"));
        assertThat(amounts(zero)).containsExactly(d("3.50"), d("3.50"));
    }

    @Test
    void aCreditNoteReversesTheBillsTaxOrTheCurrentRate() {
        Bill taxed = Bill.builder().taxRate(d("10")).taxAmount(d("10.00")).total(d("110.00")).build();
        // The bill's own rate of 10 is used, not the current 15: 50 / 1.10 = 45.45 net and 4.55
        // tax. Record equality compares the BigDecimals with equals, so the scales must match too.
        assertThat(CreditNoteTax.of(d("50"), taxed, d("15")))
                .isEqualTo(new CreditNoteTax(d("45.45"), d("4.55"), d("10")));

        Bill untaxed = Bill.builder().taxRate(d("15")).taxAmount(d("0.00")).total(d("40.00")).build();
        // The bill charged no tax, so the credit note carries none, even though a rate of 15 is
        // given.
        assertThat(CreditNoteTax.of(d("40"), untaxed, d("15")).taxAmount()).isEqualByComparingTo("0");

        Bill older = Bill.builder().total(d("121.00")).build();
        // The bill has no tax fields, so the current 21 % is taken out: 121 / 1.21 = 100.00 and
        // 21.00.
        assertThat(CreditNoteTax.of(d("121"), older, d("21")))
                .isEqualTo(new CreditNoteTax(d("100.00"), d("21.00"), d("21")));
        // With no rate at all, 12.345 is rounded to cents as 12.35, the tax is 0.00 and the rate
        // is ZERO.
        assertThat(CreditNoteTax.of(d("12.345"), older, null))
                .isEqualTo(new CreditNoteTax(d("12.35"), d("0.00"), BigDecimal.ZERO));
    }
}
