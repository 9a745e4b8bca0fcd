package com.jaltanex.ember.billing.dto;

import com.jaltanex.ember.billing.model.BillSplit;

import java.math.BigDecimal;
import java.util.List;

/** A session's live bill: total, splits, digital payments in flight and (staff only) the discount. */
public record WaiterBillStateResponse(
        Long billId,
        String billCode,
        BigDecimal total,
        List<BillSplit> splits,
        List<PendingDigitalPayment> pending,
        BigDecimal itemsSubtotal,
        BigDecimal discountAmount,
        DiscountView discount
) {
    /**
     * A digital payment still awaiting gateway confirmation, listed so staff see money in flight.
     */
    public record PendingDigitalPayment(Long paymentId, String participantName, BigDecimal amount) {
    }
}
