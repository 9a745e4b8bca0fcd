package com.jaltanex.ember.settings.model;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A restaurant's settings, stored as one JSON document. Every section is present, so readers can
 * chain getters without null checks. Value equality and Serializable let Hibernate see in-place
 * changes of the JSON column.
 */
@Data
@NoArgsConstructor
public class SettingsPayload implements Serializable {

    /**
     * Field initializers give each section a default. Jackson keeps them when a stored document
     * lacks a section, but an explicit null in the JSON replaces one.
     */
    private BrandingSettings branding = new BrandingSettings();
    private BillingSettings billing = new BillingSettings();
    private TicketSettings ticket = new TicketSettings();
    private FiscalSettings fiscal = new FiscalSettings();
    private HardwareSettings hardware = new HardwareSettings();

    /** Business identity printed on receipts; unique per branch. */
    @Data
    @NoArgsConstructor
    public static class BrandingSettings implements Serializable {
        private String businessName;
        /** Taxpayer number (RUC). */
        private String ruc;
        private String address;
        private String phone;
    }

    @Data
    @NoArgsConstructor
    public static class BillingSettings implements Serializable {
        /** Tax rate in percent; null means none configured. */
        private Double taxRate;
        /** Largest discount, in percent, a waiter may give without an admin; null means none. */
        private Double maxWaiterDiscountPercent;
        /**
         * Default for tenants that never set a symbol.
         */
        private String currencySymbol = "C$";
    }

    @Data
    @NoArgsConstructor
    public static class TicketSettings implements Serializable {
        /** Blank falls back to the restaurant name. */
        private String headerMessage;
    }

    /** Fiscal (DGI) invoicing; unique per branch. */
    @Data
    @NoArgsConstructor
    public static class FiscalSettings implements Serializable {
        /** Fiscal mode: receipts carry the RUC and the DGI authorization. */
        private boolean enabled;
        private String dgiAuthorizationNumber;
    }

    /**
     * A stored document without paperWidthMm reads as 80.
     */
    @Data
    @NoArgsConstructor
    public static class HardwareSettings implements Serializable {
        /**
         * Primitive, so both stay false until set.
         */
        private boolean autoPrintTickets;
        private boolean printCustomerReceipt;
        /** Receipt paper width in millimetres (58 or 80). */
        private int paperWidthMm = 80;
    }
}
