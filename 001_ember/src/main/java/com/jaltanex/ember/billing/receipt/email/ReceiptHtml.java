/*
 * Turns a SubscriptionReceipt into an HTML fragment built from tables and inline styles. It also
 * exposes the text helpers for dates, money, plan, period, method and concept, which ReceiptEmail
 * reuses for its plain-text part. render appends fixed sections in order, escaping every
 * receipt-supplied string through esc, while constants and formatted numbers go in as is. Dates
 * are shown in Managua local time, and amounts in US-style two-decimal form.
 */
package com.jaltanex.ember.billing.receipt.email;

import com.jaltanex.ember.billing.receipt.model.ReceiptCurrency;
import com.jaltanex.ember.billing.receipt.model.ReceiptPaymentMethod;
import com.jaltanex.ember.billing.receipt.model.SubscriptionReceipt;
import com.jaltanex.ember.restaurant.model.BillingPeriod;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.springframework.web.util.HtmlUtils;

/** Renders a subscription receipt as inline-styled HTML, plus the text helpers for it. */
public final class ReceiptHtml {

  /** Disclaimer printed at the foot of every receipt. */
  public static final String FOOTER =
      "Este documento es un recibo de pago y no constituye factura fiscal.";

  public static final String ISSUER =
      "Comercial Ejemplo, nombre comercial de Ana Muestra — Managua, Nicaragua";
  public static final String WHATSAPP = "+505 5550-0100";

  static final ZoneId MANAGUA = ZoneId.of("America/Managua");
  /**
   * The zone is required because formatting an Instant with a date-only pattern and no zone
   * throws. It also decides the calendar day: 03:00 UTC prints as the previous day, since Managua
   * is UTC−6.
   */
  private static final DateTimeFormatter DATE =
      DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(MANAGUA);

  /**
   * Style fragments are written without a trailing semicolon, because totalRow appends further
   * declarations starting with one.
   */
  private static final String LABEL = "padding:6px 0;font-size:13px;color:#71717a";
  private static final String VALUE = "padding:6px 0;font-size:14px;color:#18181b;text-align:right";
  private static final String SECTION =
      "margin:20px 0 6px;font-size:12px;font-weight:bold;letter-spacing:0.5px;"
          + "text-transform:uppercase;color:#920703";

  private ReceiptHtml() {}

  /** Inline-styled receipt: void banner, header, issuer, recipient, concept, amounts, payment. */
  public static String render(SubscriptionReceipt r) {
    StringBuilder html = new StringBuilder();
    html.append("<div style=\"font-family:Arial,Helvetica,sans-serif;color:#18181b\">");

    // The void banner comes before the header, so a voided receipt is flagged before anything else
    // is shown.
    if (r.isVoided()) {
      html.append(
              "<div style=\"margin:0 0 16px;padding:10px 12px;border:2px solid #b91c1c;"
                  + "border-radius:8px;color:#b91c1c;font-weight:bold;text-align:center\">ANULADO el ")
          .append(date(r.getVoidedAt()))
          .append("<div style=\"font-weight:normal;font-size:13px;margin-top:4px\">Motivo: ")
          .append(esc(r.getVoidReason()))
          .append("</div></div>");
    }

    html.append("<table role=\"presentation\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">")
        .append("<tr><td style=\"font-size:20px;font-weight:bold\">Recibo de pago</td>")
        .append("<td style=\"text-align:right;font-size:16px;font-weight:bold;color:#920703\">")
        .append(esc(r.getCode()))
        .append("</td></tr>")
        .append("<tr><td colspan=\"2\" style=\"font-size:13px;color:#71717a;padding-top:4px\">Emitido el ")
        .append(date(r.getIssuedAt()))
        .append("</td></tr></table>");

    html.append("<p style=\"")
        .append(SECTION)
        .append("\">Emisor</p>")
        .append("<p style=\"margin:0;font-size:14px;line-height:20px\">")
        .append(ISSUER)
        .append("<br>WhatsApp ")
        .append(WHATSAPP)
        .append("</p>");

    html.append("<p style=\"")
        .append(SECTION)
        .append("\">Recibido de</p>")
        .append("<p style=\"margin:0;font-size:14px;line-height:20px\">")
        .append(esc(r.getRestaurantName()));
    // The admin name and RUC lines are each left out when null, so this block can be just the
    // restaurant name.
    if (r.getAdminName() != null) {
      html.append("<br>").append(esc(r.getAdminName()));
    }
    if (r.getRuc() != null) {
      html.append("<br>RUC ").append(esc(r.getRuc()));
    }
    html.append("</p>");

    html.append("<p style=\"")
        .append(SECTION)
        .append("\">Concepto</p>")
        .append("<p style=\"margin:0;font-size:14px;line-height:20px\">")
        .append(esc(concept(r)));
    if (r.getManualNote() != null) {
      html.append("<br><span style=\"color:#71717a\">").append(esc(r.getManualNote())).append("</span>");
    }
    html.append("</p>");

    html.append("<p style=\"")
        .append(SECTION)
        .append("\">Detalle</p>")
        .append("<table role=\"presentation\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">")
        .append(row("Precio de lista", "US$ " + money(r.getListPriceUsd())));
    // The discount row appears only for a positive amount; a null, zero or negative discount skips
    // it.
    if (r.getDiscountUsd() != null && r.getDiscountUsd().signum() > 0) {
      html.append(row("Descuento piloto", "− US$ " + money(r.getDiscountUsd())));
    }
    html.append(totalRow("Total", "US$ " + money(r.getAmountUsd())));
    // NIO receipts add the exchange rate and a córdoba total. toPlainString avoids exponent
    // notation, e.g. a rate held as 3.67E+1 prints as 36.7.
    if (r.getCurrency() == ReceiptCurrency.NIO) {
      html.append(row("Tipo de cambio", r.getExchangeRate().toPlainString()))
          .append(totalRow("Total pagado", "C$ " + money(r.getAmountNio())));
    }
    html.append("</table>");

    // The payment reference is escaped here because row inserts its arguments raw; method returns
    // only fixed labels.
    html.append("<p style=\"")
        .append(SECTION)
        .append("\">Pago</p>")
        .append("<table role=\"presentation\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">")
        .append(row("Método", method(r.getPaymentMethod())))
        .append(row("Referencia", esc(r.getPaymentReference())))
        .append("</table>");

    html.append("<p style=\"margin:24px 0 0;padding-top:12px;border-top:1px solid #e4e4e7;font-size:12px;")
        .append("color:#71717a\">")
        .append(FOOTER)
        .append("</p></div>");
    return html.toString();
  }

  /** Plain-text concept line: plan, deployment, period, period dates. */
  public static String concept(SubscriptionReceipt r) {
    // Any deployment mode other than HUB is labelled as cloud.
    String where = r.getDeploymentMode() == DeploymentMode.HUB ? "Ember Local" : "nube";
    return "Suscripción Ember "
        + plan(r.getPlan())
        + " ("
        + where
        + "), período "
        + period(r.getBillingPeriod())
        + " del "
        + date(r.getPeriodStart())
        + " al "
        + date(r.getPeriodEnd());
  }

  public static String date(Instant instant) {
    // A null instant yields an empty string instead of throwing, so missing period or void dates
    // print blank.
    return instant == null ? "" : DATE.format(instant);
  }

  /** Two-decimal amount with thousands separators, e.g. {@code 1,149.00}. */
  public static String money(BigDecimal amount) {
    // A new DecimalFormat is built per call because DecimalFormat instances are not thread-safe
    // and these helpers are static. The US symbols fix comma grouping and a dot decimal whatever
    // the server locale is, e.g. 1234567.891 gives 1,234,567.89.
    DecimalFormat format =
        new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
    return amount == null ? "" : format.format(amount);
  }

  public static String plan(RestaurantPlan plan) {
    String name = plan.name();
    // Keeps the first letter of the enum name and lowercases the rest, e.g. a constant ABC becomes
    // Abc.
    return name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT);
  }

  public static String period(BillingPeriod period) {
    // The switch expression has no default, so adding a BillingPeriod constant stops compilation
    // until a label is added here.
    return switch (period) {
      case MONTHLY -> "mensual";
      case SEMESTRAL -> "semestral";
      case ANNUAL -> "anual";
    };
  }

  public static String method(ReceiptPaymentMethod method) {
    // Also exhaustive over the enum, so a new payment method needs a label here before the code
    // compiles.
    return switch (method) {
      case BANK_TRANSFER -> "Transferencia bancaria";
      case PAYPAL -> "PayPal";
    };
  }

  /**
   * Label and value are inserted unescaped, so callers must pass fixed or already escaped text.
   */
  private static String row(String label, String value) {
    return "<tr><td style=\"" + LABEL + "\">" + label + "</td><td style=\"" + VALUE + "\">" + value + "</td></tr>";
  }

  private static String totalRow(String label, String value) {
    // Builds the same two cells as row, but with bold text and a top border to set totals apart.
    return "<tr><td style=\"" + LABEL + ";font-weight:bold;color:#18181b;border-top:1px solid #e4e4e7\">"
        + label
        + "</td><td style=\"" + VALUE + ";font-weight:bold;border-top:1px solid #e4e4e7\">" + value
        + "</td></tr>";
  }

  private static String esc(String raw) {
    // Null becomes an empty string, so optional receipt fields render blank instead of failing.
    return HtmlUtils.htmlEscape(raw == null ? "" : raw, "UTF-8");
  }
}
