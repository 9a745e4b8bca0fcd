/*
 * Binds the subscription price catalog from configuration under ember.receipts. Each Row is one
 * priceable combination of plan, deployment mode and billing period, and ReceiptPricing reads the
 * rows once at construction. Leaving the list empty means only the manual price path is usable.
 */
package com.jaltanex.ember.billing.receipt.pricing;

import com.jaltanex.ember.restaurant.model.BillingPeriod;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Subscription prices, bound from {@code ember.receipts.prices}.
 */
@ConfigurationProperties(prefix = "ember.receipts")
@Getter
@Setter
public class ReceiptPricingProperties {

    /**
     * Defaults to an empty list, so a missing prices block yields no catalog options rather than
     * null.
     */
    private List<Row> prices = new ArrayList<>();

    @Getter
    @Setter
    public static class Row {
        private String key;
        private RestaurantPlan plan;
        private DeploymentMode mode;
        private BillingPeriod period;
        private BigDecimal priceUsd;
        /**
         * Price for one month on this plan, used as the base of the pilot discount independently
         * of priceUsd.
         */
        private BigDecimal oneMonthUsd;
    }
}
