package com.jaltanex.ember.printing.service;

import com.jaltanex.ember.settings.model.SettingsPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** The business identity printed under a receipt's header, and whether receipts are fiscal. */
final class ReceiptBusinessInfo {

    private ReceiptBusinessInfo() {
    }

    /** Fiscal (DGI) invoicing switched on in the tenant's settings. */
    static boolean fiscalMode(SettingsPayload settings) {
        return settings.getFiscal().isEnabled();
    }

    /** Business name, RUC (fiscal mode only), address and phone: those that are set. */
    static List<String> lines(SettingsPayload settings) {
        SettingsPayload.BrandingSettings branding = settings.getBranding();
        // The RUC line appears only in fiscal mode and only when a RUC is set. It is stripped and
        // prefixed with "RUC: ".
        String ruc = fiscalMode(settings) && notBlank(branding.getRuc()) ? "RUC: " + branding.getRuc().strip() : null;
        List<String> lines = new ArrayList<>();
        // The order is fixed: name, RUC, address, phone. Null or blank entries are dropped and the
        // rest are stripped.
        Stream.of(branding.getBusinessName(), ruc, branding.getAddress(), branding.getPhone())
                .filter(ReceiptBusinessInfo::notBlank)
                .forEach(line -> lines.add(line.strip()));
        return lines;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
