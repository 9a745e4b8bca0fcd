/*
 * Fills in a refund's credit-note fields. CreditNoteTax splits the refunded amount using the
 * bill's own tax figures or, failing those, the tenant's current rate. DocumentNumberService
 * supplies the next CREDIT_NOTE number and code for the current tenant.
 */
package com.jaltanex.ember.billing.service;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.Refund;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.numbering.DocumentNumberService;
import com.jaltanex.ember.numbering.DocumentSeries;
import com.jaltanex.ember.numbering.IssuedNumber;
import com.jaltanex.ember.settings.service.SettingService;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Stamps a refund's credit-note number and its tax split.
 * {@link CreditNoteTax} decides the amounts, this decides where the numbers
 * come from.
 */
@Component
@RequiredArgsConstructor
public class CreditNoteIssuer {

    private final DocumentNumberService documentNumberService;
    private final SettingService settingService;

    public void stamp(Refund refund, Bill bill) {
        UUID tenantId = TenantContextHolder.requireTenantId();
        // The settings rate only matters when the bill has no tax rate of its own. A missing
        // setting is passed as null, which CreditNoteTax treats as untaxed.
        Double rate = settingService.getSettings(tenantId).getPayload().getBilling().getTaxRate();
        CreditNoteTax tax = CreditNoteTax.of(
                refund.getAmount(), bill, rate == null ? null : BigDecimal.valueOf(rate));

        IssuedNumber issued = documentNumberService.next(tenantId, DocumentSeries.CREDIT_NOTE);
        refund.setCreditNoteNumber(issued.number());
        refund.setCreditNoteCode(issued.code());
        refund.setSubtotal(tax.subtotal());
        refund.setTaxAmount(tax.taxAmount());
        refund.setTaxRate(tax.taxRate());
    }
}
