package com.jaltanex.ember.printing.service;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.Payment;
import com.jaltanex.ember.billing.model.Refund;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;
import com.jaltanex.ember.settings.model.SettingsPayload;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Renders a refund's <b>credit note</b> text from the {@link Refund} itself (issuer data, the amounts
 * exactly as persisted and the credit-note code) and the tenant's settings.
 */
@Component
@RequiredArgsConstructor
public class CreditNoteRenderer {

    private final RestaurantRepository restaurantRepository;

    /**
     * The refund must have a payment, and the payment a bill. Both are dereferenced without null
     * checks.
     */
    public String render(Refund refund, SettingsPayload settings) {
        Payment payment = refund.getPayment();
        Bill bill = payment.getBill();

        String header = settings.getTicket().getHeaderMessage();
        // A blank ticket header falls back to the restaurant name. If no restaurant is found, the
        // header is null.
        if (header == null || header.isBlank()) {
            header = restaurantRepository.findById(bill.getTenantId()).map(Restaurant::getName).orElse(null);
        }

        // The DGI authorization line is printed only in fiscal mode with a configured number.
        String authorizationLine = null;
        if (ReceiptBusinessInfo.fiscalMode(settings)) {
            String dgi = settings.getFiscal().getDgiAuthorizationNumber();
            if (dgi != null && !dgi.isBlank()) {
                authorizationLine = "Autorizacion DGI No. " + dgi.strip();
            }
        }

        // The fiscal bill code is preferred; bills without one are referenced by their numeric id.
        String invoiceRef = bill.getBillCode() != null
                ? "Ref. Factura No. " + bill.getBillCode()
                : "Ref. Cuenta #" + bill.getId();

        return CreditNoteLayout.render(new CreditNoteLayout.Data(
                header,
                ReceiptBusinessInfo.lines(settings),
                ReceiptRenderer.paperWidth(settings),
                settings.getBilling().getCurrencySymbol(),
                refund.getCreditNoteCode(),
                refund.getCreatedAt(),
                invoiceRef,
                payment.getParticipantName(),   // the person refunded; may be null
                refund.getReason(),
                refund.getSubtotal(),
                ReceiptRenderer.taxLabel(refund.getTaxRate(), false),
                refund.getTaxAmount(),
                refund.getAmount(),
                authorizationLine));
    }
}
