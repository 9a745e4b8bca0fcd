package com.jaltanex.ember.printing.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Fixed-font line helpers shared by the printed documents. */
final class ReceiptLayout {

    private ReceiptLayout() {
    }

    /** Word-wraps {@code text} to {@code width}; words longer than a line are cut. Null gives no lines. */
    static List<String> wrap(String text, int width) {
        // Expects width of at least 1.
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        StringBuilder line = new StringBuilder();
        for (String word : text.strip().split("\\s+")) {
            // A word longer than the line first flushes any pending line, then is cut into
            // full-width pieces. Example: "abcdefghij" at width 5 gives "abcde", and "fghij" is
            // carried on as the current line.
            while (word.length() > width) {
                if (!line.isEmpty()) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                lines.add(word.substring(0, width));
                word = word.substring(width);
            }
            // The joining space counts toward the width. At width 10, "ab" plus "cdefghi" is 2 + 1
            // + 7 = 10 and still fits.
            if (line.isEmpty()) {
                line.append(word);
            } else if (line.length() + 1 + word.length() <= width) {
                line.append(' ').append(word);
            } else {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            }
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    static String center(String text, int width) {
        // An odd leftover space falls to the right, and text wider than the line gets no padding.
        // Example: "TOTAL" at 32 gets (32 - 5) / 2 = 13 spaces.
        int pad = Math.max(0, (width - text.length()) / 2);
        return " ".repeat(pad) + text;
    }

    static String right(String text, int width) {
        return " ".repeat(Math.max(0, width - text.length())) + text;
    }

    /** Left text and right text on one line, at least one space apart. */
    static String twoCols(String left, String right, int width) {
        // When the two texts together are too long they still get one space, so the line can run
        // past width.
        return left + " ".repeat(Math.max(1, width - left.length() - right.length())) + right;
    }

    /** Currency symbol and the amount with two decimals and thousands separators, e.g. "C$1,234.50". */
    static String money(String currency, BigDecimal amount) {
        // A null currency prints the number alone, and a null amount prints 0.00. Locale.US keeps
        // comma grouping and a dot decimal whatever the server's locale.
        return (currency == null ? "" : currency)
                + String.format(Locale.US, "%,.2f", amount == null ? BigDecimal.ZERO : amount);
    }

    /** A full-width dashed rule, with its line end. */
    static String rule(int width) {
        return "-".repeat(width) + "\n";
    }
}
