package com.jaltanex.ember.numbering;

import lombok.RequiredArgsConstructor;

/**
 * The sequential-numbering document series. Each series has its own counter; its full number is
 * {@code <prefix>-<infix><six-digit padded>}.
 */
@RequiredArgsConstructor
public enum DocumentSeries {

    /** Ordinary bills. */
    BILL(""),
    /** Kitchen display slips. */
    KDS("KDS-"),
    /** Credit notes. */
    CREDIT_NOTE("NC-");

    /** The extra marker placed between the prefix and the counter, empty for an ordinary bill. */
    private final String infix;

    /** {@code <prefix>-<infix><counter padded to 6>}. */
    String format(String prefix, int number) {
        // Pads to at least six digits and never truncates: 42 becomes 000042, and 1234567 keeps
        // all seven digits. With prefix "AB", KDS and 42 this gives AB-KDS-000042.
        return prefix + "-" + infix + String.format("%06d", number);
    }
}
