/*
 * Assembles the outgoing message for a subscription receipt. The HTML body wraps ReceiptHtml's
 * render output in the shared layout with a greeting. The plain-text alternative repeats the same
 * facts through ReceiptHtml's date, money, concept and method helpers, so both parts show
 * identical values and wording. The message goes to the receipt's admin email with the subject
 * built here.
 */
package com.jaltanex.ember.billing.receipt.email;

import com.jaltanex.ember.billing.receipt.model.ReceiptCurrency;
import com.jaltanex.ember.billing.receipt.model.SubscriptionReceipt;
import com.jaltanex.ember.notification.EmailLayout;
import com.jaltanex.ember.notification.MailMessage;

/**
 * Builds the receipt email: the {@link ReceiptHtml} receipt inside the shared Ember email layout,
 * plus a plain-text copy with the main fields.
 */
public final class ReceiptEmail {

  private ReceiptEmail() {}

  public static String subject(SubscriptionReceipt r) {
    return "Recibo de pago " + r.getCode() + " — Ember";
  }

  public static MailMessage build(SubscriptionReceipt r, String linkBase) {
    // The greeting falls back to the restaurant name when no admin name is stored. The chosen name
    // goes to the layout as is, while the text part prints an empty name if it is null, e.g. "Hola
    // ,".
    String name = r.getAdminName() != null ? r.getAdminName() : r.getRestaurantName();
    String html =
        EmailLayout.renderDocument(
            linkBase,
            name,
            "Gracias por tu pago. Aquí está el recibo de tu suscripción a Ember.",
            ReceiptHtml.render(r));
    StringBuilder text =
        new StringBuilder()
            .append("Hola ")
            .append(name == null ? "" : name)
            .append(",\n\n")
            .append("Gracias por tu pago. Aquí está el recibo de tu suscripción a Ember.\n\n")
            .append("Recibo de pago ")
            .append(r.getCode())
            .append(" — emitido el ")
            .append(ReceiptHtml.date(r.getIssuedAt()))
            .append('\n');
    // Voided receipts get an extra line right after the issue line, carrying the void date and
    // reason.
    if (r.isVoided()) {
      text.append("ANULADO el ")
          .append(ReceiptHtml.date(r.getVoidedAt()))
          .append(": ")
          .append(r.getVoidReason())
          .append('\n');
    }
    text.append(ReceiptHtml.concept(r))
        .append('\n')
        .append("Total: US$ ")
        .append(ReceiptHtml.money(r.getAmountUsd()))
        .append('\n');
    // Only NIO receipts get the córdoba total and exchange-rate line; USD receipts stop at the
    // dollar total, matching the HTML detail table.
    if (r.getCurrency() == ReceiptCurrency.NIO) {
      text.append("Total pagado: C$ ")
          .append(ReceiptHtml.money(r.getAmountNio()))
          .append(" (tipo de cambio ")
          .append(r.getExchangeRate().toPlainString())
          .append(")\n");
    }
    text.append("Pago: ")
        .append(ReceiptHtml.method(r.getPaymentMethod()))
        .append(", referencia ")
        .append(r.getPaymentReference())
        .append("\n\n")
        .append(ReceiptHtml.ISSUER)
        .append(" · WhatsApp ")
        .append(ReceiptHtml.WHATSAPP)
        .append('\n')
        .append(ReceiptHtml.FOOTER)
        .append('\n');
    return new MailMessage(r.getAdminEmail(), subject(r), html, text.toString());
  }
}
