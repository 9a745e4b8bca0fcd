/*
 * Built by of() from a bill's current amounts and its splits; TYPE tags every message so that
 * subscribers of the shared session topic can tell it apart from other kinds.
 */
package com.jaltanex.ember.billing.dto;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillSplit;

import java.math.BigDecimal;
import java.util.List;

/** Pushed to {@code /topic/session/{id}} when a bill's discount is applied or removed. */
public record BillDiscountChangedMessage(
        String type,
        Long billId,
        BigDecimal itemsSubtotal,
        BigDecimal discountAmount,
        BigDecimal subtotal,
        BigDecimal taxAmount,
        BigDecimal total,
        List<BillSplit> splits
) {
    public static final String TYPE = "BILL_DISCOUNT_CHANGED";

    /**
     * Reads the bill at call time, so it shows new values only if called after the bill's amounts
     * are recalculated.
     */
    public static BillDiscountChangedMessage of(Bill bill, List<BillSplit> splits) {
        return new BillDiscountChangedMessage(TYPE, bill.getId(), bill.getItemsSubtotal(),
                bill.getDiscountAmount(), bill.getSubtotal(), bill.getTaxAmount(), bill.getTotal(), splits);
    }
}
