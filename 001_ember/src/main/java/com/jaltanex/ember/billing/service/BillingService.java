package com.jaltanex.ember.billing.service;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillStatus;
import com.jaltanex.ember.billing.repository.BillRepository;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.session.model.OrderItem;
import com.jaltanex.ember.session.model.Session;
import com.jaltanex.ember.session.service.SessionService;
import com.jaltanex.ember.settings.service.SettingService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prices bills: the tenant's tax rate ({@code billing.taxRate}, a percent) is added on top of the
 * items, through {@link TaxBreakdown}.
 */
@Service
@RequiredArgsConstructor
public class BillingService {

    /** Menu prices are net; the tax is added on top. */
    private static final boolean TAX_INCLUDED = false;

    private final BillRepository billRepository;
    private final BillIssuer billIssuer;
    private final SessionService sessionService;
    private final SettingService settingService;

    /** The total charged for an items subtotal in the current tenant. */
    public BigDecimal totalFor(BigDecimal subtotal) {
        // Prices with the tenant bound to the current context, not one passed in, so the same
        // subtotal can give a different total in another tenant.
        return breakdown(TenantContextHolder.requireTenantId(), subtotal).total();
    }

    /**
     * Bills every item of a counter session (the cashier already priced them all) and stamps the
     * bill's number. The bill stays OPEN until its payment covers it.
     */
    @Transactional
    public Bill calculateCounterBill(String sessionId) {
        Session session = sessionService.findById(sessionId);
        // Prices are summed with no quantity factor, so each item's price is taken as its full
        // line amount. An empty session bills zero.
        BigDecimal items = session.getItems().stream()
                .map(OrderItem::getPrice)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The rate comes from the session's own tenant, not the request context, so the bill is
        // priced for the tenant that owns the session.
        TaxBreakdown tax = breakdown(session.getTenantId(), items);
        Bill bill = Bill.builder()
                .tenantId(session.getTenantId())
                .sessionId(session.getId())
                .status(BillStatus.OPEN)
                .itemsSubtotal(tax.itemsSubtotal())
                .discountAmount(tax.discountAmount())
                .subtotal(tax.subtotal())
                .taxRate(tax.taxRate())
                .taxIncluded(tax.taxIncluded())
                .taxAmount(tax.taxAmount())
                .total(tax.total())
                .createdAt(LocalDateTime.now())
                .build();
        // The number is stamped before saving, so it is stored with the bill.
        billIssuer.issue(bill);
        return billRepository.save(bill);
    }

    private TaxBreakdown breakdown(UUID tenantId, BigDecimal items) {
        // A missing rate reaches TaxBreakdown as null. valueOf goes through the double's shortest
        // decimal form, so a rate of 0.1 stays 0.1, not the long binary expansion new
        // BigDecimal(0.1) would give.
        Double rate = settingService.getSettings(tenantId).getPayload().getBilling().getTaxRate();
        return TaxBreakdown.of(items, rate == null ? null : BigDecimal.valueOf(rate), TAX_INCLUDED);
    }
}
