package com.jaltanex.ember.printing.service;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Fixed-font text layout for the refund <b>credit note</b> ("NOTA DE CREDITO"). Uses the receipt
 * layouts' width/wrap/money helpers. Pure and stateless; {@link CreditNoteRenderer} assembles the data
 * and calls {@link #render}.
 */
final class CreditNoteLayout {

    /**
     * Printed as the first line after the header, left-aligned and not wrapped.
     */
    static final String TITLE = "NOTA DE CREDITO";

    /**
     * Two-digit year with a 24-hour clock, e.g. "05/03/24 14:07", 14 characters wide.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm");

    private CreditNoteLayout() {}

    /** Everything the layout needs, already derived from a {@code Refund} and the tenant's settings. */
    record Data(
            String header,
            List<String> infoLines,
            int width,
            String currency,
            String code,
            LocalDateTime when,
            String invoiceRef,    // "Ref. Factura No. ..." or "Ref. Cuenta #..."
            String customer,      // may be null
            String reason,
            BigDecimal subtotal,
            String taxLabel,
            BigDecimal tax,
            BigDecimal total,
            String authorizationLine  // may be null; shown right-aligned below the signature line
    ) {}

    /**
     * Sections are printed in a fixed order: header, business info, title, number and date,
     * references, amounts, then the signature block. Every line ends in '\n'.
     */
    static String render(Data d) {
        int w = d.width();
        StringBuilder out = new StringBuilder();

        for (String line : ReceiptLayout.wrap(d.header(), w)) {
            out.append(ReceiptLayout.center(line, w)).append('\n');
        }
        for (String info : d.infoLines()) {
            for (String line : ReceiptLayout.wrap(info, w)) {
                out.append(ReceiptLayout.center(line, w)).append('\n');
            }
        }

        out.append(TITLE).append('\n');
        String number = "No. " + d.code();
        // With no date, the number is printed on its own line.
        if (d.when() == null) {
            out.append(number).append('\n');
        } else {
            String date = WHEN.format(d.when());
            // The number and date share one line only if they fit with at least one space between
            // them. With width 32 and code "NC-000123", "No. NC-000123" (13) + 1 + 14 = 28 fits; a
            // narrower paper splits them onto two lines.
            if (number.length() + 1 + date.length() <= w) {
                out.append(ReceiptLayout.twoCols(number, date, w)).append('\n');
            } else {
                out.append(number).append('\n').append(date).append('\n');
            }
        }

        appendWrapped(out, d.invoiceRef(), w);
        if (d.customer() != null && !d.customer().isBlank()) {
            appendWrapped(out, "Cliente: " + d.customer().strip(), w);
        }
        // The "Motivo:" line is always printed, even with a null reason, so the label never
        // disappears from the note.
        appendWrapped(out, "Motivo: " + (d.reason() == null ? "" : d.reason().strip()), w);

        out.append(ReceiptLayout.rule(w));
        out.append(ReceiptLayout.twoCols("Subtotal", ReceiptLayout.money(d.currency(), d.subtotal()), w)).append('\n');
        out.append(ReceiptLayout.twoCols(d.taxLabel(), ReceiptLayout.money(d.currency(), d.tax()), w)).append('\n');
        out.append(ReceiptLayout.twoCols("TOTAL DEVUELTO", ReceiptLayout.money(d.currency(), d.total()), w)).append('\n');
        out.append(ReceiptLayout.rule(w));

        // Signature line, then the authorization line.
        String received = "Recibido: ";
        // The underscores fill the rest of the line after the label, but at least one is printed
        // even when the width is smaller than the label. With width 32, that gives 22 underscores.
        out.append('\n').append(received).append("_".repeat(Math.max(1, w - received.length()))).append('\n');
        // The authorization line may be null; it is passed to wrap as is, and each wrapped line is
        // right-aligned.
        for (String line : ReceiptLayout.wrap(d.authorizationLine(), w)) {
            out.append(ReceiptLayout.right(line, w)).append('\n');
        }
        return out.toString();
    }

    /**
     * Wrapped lines are left-aligned, unlike the centred header lines.
     */
    private static void appendWrapped(StringBuilder out, String text, int w) {
        for (String line : ReceiptLayout.wrap(text, w)) {
            out.append(line).append('\n');
        }
    }
}
