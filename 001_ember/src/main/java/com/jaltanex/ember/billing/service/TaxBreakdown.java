package com.jaltanex.ember.billing.service;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The tax part of a bill — included in the billed subtotal, or added on top
 * of it.
 *
 * <p>{@code itemsSubtotal} is the sum of the items; {@code discountAmount} is
 * the flat currency discount off it ({@link #ZERO_CENTS} when none). In the
 * included case {@code subtotal} is the tax-free price and {@code total} is
 * {@code itemsSubtotal - discountAmount}; in the additive case {@code subtotal}
 * is {@code itemsSubtotal - discountAmount} with the tax added on top. In both,
 * {@code subtotal + taxAmount == total}.
 */
public record TaxBreakdown(
        BigDecimal itemsSubtotal,
        BigDecimal discountAmount,
        BigDecimal subtotal,
        BigDecimal taxRate,
        boolean taxIncluded,
        BigDecimal taxAmount,
        BigDecimal total) {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final BigDecimal ZERO_CENTS = new BigDecimal("0.00");

    /** No discount — delegates to the discount-aware form with a null discount. */
    public static TaxBreakdown of(BigDecimal itemsSum, BigDecimal ratePercent, boolean taxIncluded) {
        return of(itemsSum, null, ratePercent, taxIncluded);
    }

    /**
     * Splits {@code itemsSum} into subtotal, tax and total at {@code ratePercent}
     * (a null or non-positive rate means no tax), applying {@code discount} (a
     * flat amount off {@code itemsSum}) first. The tax base is
     * {@code itemsSum - discount}; a null or non-positive discount means none,
     * and one larger than the items sum is clamped to it. When included, the tax
     * is extracted so it sits inside the total; when not, it is added on top.
     */
    public static TaxBreakdown of(
            BigDecimal itemsSum, BigDecimal discount, BigDecimal ratePercent, boolean taxIncluded) {
        // Items and discount are rounded to cents before any subtraction, so net is always an
        // exact cent value.
        BigDecimal items = itemsSum.setScale(2, RoundingMode.HALF_UP);
        BigDecimal off = discount == null || discount.signum() <= 0
                ? ZERO_CENTS
                : discount.setScale(2, RoundingMode.HALF_UP).min(items);
        BigDecimal net = items.subtract(off);
        BigDecimal rate = ratePercent == null || ratePercent.signum() <= 0
                ? BigDecimal.ZERO : ratePercent;

        if (rate.signum() == 0) {
            // With no tax the subtotal and total are both net and the tax is a zero with cent
            // scale.
            return new TaxBreakdown(items, off, net, rate, taxIncluded, ZERO_CENTS, net);
        }
        if (taxIncluded) {
            // rate.divide(HUNDRED) has no scale argument, so a rate whose percent form does not
            // terminate throws ArithmeticException; a rate of 21 gives a factor of 1.21.
            BigDecimal factor = BigDecimal.ONE.add(rate.divide(HUNDRED));
            BigDecimal tax = net.subtract(
                    net.divide(factor, 10, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
            return new TaxBreakdown(items, off, net.subtract(tax), rate, true, tax, net);
        }
        // The tax rounds to cents half-up on its own and the total is net plus that rounded tax;
        // e.g. net 10.00 at 21 gives tax 2.10 and total 12.10.
        BigDecimal tax = net.multiply(rate).divide(HUNDRED).setScale(2, RoundingMode.HALF_UP);
        return new TaxBreakdown(items, off, net, rate, false, tax, net.add(tax));
    }

}
