package com.jaltanex.ember.printing.service;

import com.jaltanex.ember.settings.model.SettingsPayload;

import java.math.BigDecimal;

/** Paper and tax-line rules shared by the printed receipts. */
final class ReceiptRenderer {

    /** Characters per line on 58 mm and 80 mm thermal paper. */
    static final int NARROW = 32;
    static final int WIDE = 48;

    private ReceiptRenderer() {
    }

    /** Line width for the tenant's paper: 48 characters on 80 mm paper, 32 otherwise. */
    static int paperWidth(SettingsPayload settings) {
        // Any width of 80 mm or more gets 48 columns; 58 or 76 gets 32.
        return settings.getHardware().getPaperWidthMm() >= 80 ? WIDE : NARROW;
    }

    /** "IVA 15%", or "IVA 15% incl." when the tax is included in the prices. */
    static String taxLabel(BigDecimal rate, boolean included) {
        // stripTrailingZeros turns 15.00 into 15, and toPlainString prints 10.00 as "10" rather
        // than "1E+1".
        String label = rate == null ? "IVA" : "IVA " + rate.stripTrailingZeros().toPlainString() + "%";
        return included ? label + " incl." : label;
    }
}
