package com.jaltanex.ember.billing.service;

import com.jaltanex.ember.billing.model.Bill;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The tax split captured on a credit note: a refunded amount plus the tax
 * figures it carries.
 *
 * <p>A bill with a tax rate reverses the tax that was charged, proportionally
 * (so it works for a partial refund too); a bill without a tax rate reverses
 * the current rate, if any.
 */
public record CreditNoteTax(BigDecimal subtotal, BigDecimal taxAmount, BigDecimal taxRate) {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private static final BigDecimal ZERO_CENTS = new BigDecimal("0.00");

    public static CreditNoteTax of(BigDecimal amount, Bill bill, BigDecimal currentRatePercent) {
        // The refund is rounded to cents before splitting, and the subtotal is that amount minus
        // the tax, so the two always add back to it.
        BigDecimal refunded = amount.setScale(2, RoundingMode.HALF_UP);

        if (bill.getTaxRate() != null) {
            BigDecimal billTax = bill.getTaxAmount() == null ? BigDecimal.ZERO : bill.getTaxAmount();
            if (bill.getTotal() == null || bill.getTotal().signum() <= 0 || billTax.signum() <= 0) {
                // No tax charged, or no positive total: the whole amount is untaxed.
                return new CreditNoteTax(refunded, ZERO_CENTS, BigDecimal.ZERO);
            }
            // Tax is the refund's share of the bill's charged tax; refunding 50.00 of a 110.00
            // bill with 10.00 tax reverses 4.55, leaving 45.45.
            BigDecimal tax = refunded.multiply(billTax)
                    .divide(bill.getTotal(), 2, RoundingMode.HALF_UP);
            return new CreditNoteTax(refunded.subtract(tax), tax, bill.getTaxRate());
        }

        // No rate on the bill: reverse the rate in force now, treated as
        // tax-included. A missing or zero rate takes the plain branch below.
        if (currentRatePercent != null && currentRatePercent.signum() > 0) {
            // A tax-included amount holds rate/(100+rate) of tax; 121.00 at 21 percent gives 121 *
            // 21 / 121 = 21.00, leaving 100.00.
            BigDecimal tax = refunded.multiply(currentRatePercent)
                    .divide(HUNDRED.add(currentRatePercent), 2, RoundingMode.HALF_UP);
            return new CreditNoteTax(refunded.subtract(tax), tax, currentRatePercent);
        }
        // A zero tax rate is stored as plain zero, while the tax amount keeps two decimals.
        return new CreditNoteTax(refunded, ZERO_CENTS, BigDecimal.ZERO);
    }
}
