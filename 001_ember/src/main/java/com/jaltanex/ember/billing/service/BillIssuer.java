package com.jaltanex.ember.billing.service;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.numbering.DocumentNumberService;
import com.jaltanex.ember.numbering.DocumentSeries;
import com.jaltanex.ember.numbering.IssuedNumber;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Stamps a bill's sequential number, the printed bill code after it, and its
 * issuing datetime. The call is a no-op on a bill that was already stamped.
 */
@Component
@RequiredArgsConstructor
public class BillIssuer {

    private final DocumentNumberService documentNumberService;

    public void issue(Bill bill) {
        // Once a number is assigned the bill keeps it, so repeat calls never consume another
        // number from the series.
        if (bill.getBillNumber() != null) {
            return;
        }
        IssuedNumber issued = documentNumberService.next(
                TenantContextHolder.requireTenantId(), DocumentSeries.BILL);
        // Number, code and issue time come from the same call and are set together.
        bill.setBillNumber(issued.number());
        bill.setBillCode(issued.code());
        bill.setIssuedAt(LocalDateTime.now());
    }
}
