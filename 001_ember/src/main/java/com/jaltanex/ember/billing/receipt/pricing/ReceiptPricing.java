/*
 * Holds the configured subscription price catalog and turns a price selection into a Quote with
 * list price, pilot discount and amount due. The constructor copies every ReceiptPricingProperties
 * row into an immutable PriceOption list once, rounding both prices to cents. quote() takes a
 * plan, period, list price and one-month price either from the operator's manual entry or from a
 * catalog row of the requested mode. It then applies the same discount and subtraction to both
 * paths.
 */
package com.jaltanex.ember.billing.receipt.pricing;

import com.jaltanex.ember.restaurant.model.BillingPeriod;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The configured subscription prices and the discount arithmetic, kept together so the manual
 * override and the catalog rows go through the same formula.
 *
 * <p><b>The pilot discount</b> is not a stored coupon: it is computed when a quote is made, as a
 * share of one month's price.
 */
@Component
@EnableConfigurationProperties(ReceiptPricingProperties.class)
public class ReceiptPricing {

    /**
     * Sentinel price-option key that selects the manual path in quote() instead of a catalog
     * lookup.
     */
    public static final String MANUAL = "MANUAL";
    /**
     * Share of one month's price taken off when the first payment is a pilot payment.
     */
    private static final BigDecimal PILOT_RATE = new BigDecimal("0.30");

    private final List<PriceOption> options;

    public ReceiptPricing(ReceiptPricingProperties properties) {
        // Each configured row must carry both prices, since money() calls setScale on them here
        // and a missing value fails at startup; the resulting list keeps configuration order.
        this.options = properties.getPrices().stream()
                .map(row -> new PriceOption(row.getKey(), row.getPlan(), row.getMode(), row.getPeriod(),
                        money(row.getPriceUsd()), money(row.getOneMonthUsd())))
                .toList();
    }

    /**
     * Keeps configuration order and returns an empty list when no row has this mode.
     */
    public List<PriceOption> optionsFor(DeploymentMode mode) {
        return options.stream().filter(option -> option.mode() == mode).toList();
    }

    /**
     * Resolve a price selection. {@link #MANUAL} takes the operator's free amount and period and
     * needs no catalog row; anything else must be a configured option of the matching mode.
     */
    public Quote quote(String priceOption, DeploymentMode mode, RestaurantPlan currentPlan,
                       BigDecimal manualAmountUsd, BillingPeriod manualPeriod, boolean pilotFirstPayment) {
        // For both paths these four values are filled in before the shared discount step below.
        RestaurantPlan plan;
        BillingPeriod period;
        BigDecimal list;
        BigDecimal oneMonth;
        if (MANUAL.equals(priceOption)) {
            // Rejects null, zero and negative amounts before any arithmetic.
            if (manualAmountUsd == null || manualAmountUsd.signum() <= 0) {
                throw new IllegalArgumentException("A manual price needs an amount above zero");
            }
            if (manualPeriod == null) {
                throw new IllegalArgumentException("A manual price needs a billing period");
            }
            // A manual price keeps the restaurant's current plan, and its mode is not checked.
            plan = currentPlan;
            period = manualPeriod;
            list = money(manualAmountUsd);
            // Manual prices derive the monthly share by dividing by the period's months, e.g.
            // 100.00 SEMESTRAL gives 100.00 / 6 = 16.666…, rounded HALF_UP to 16.67.
            oneMonth = list.divide(BigDecimal.valueOf(months(manualPeriod)), 2, RoundingMode.HALF_UP);
        } else {
            // With duplicate keys the first configured row wins.
            PriceOption option = options.stream().filter(candidate -> candidate.key().equals(priceOption))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown price option: " + priceOption));
            // A known key offered for the other deployment mode is refused rather than quoted.
            if (option.mode() != mode) {
                throw new IllegalArgumentException("Price option " + priceOption + " is not for " + mode);
            }
            plan = option.plan();
            period = option.period();
            list = option.priceUsd();
            // Catalog rows use their configured one-month price as given, not one derived from
            // priceUsd.
            oneMonth = option.oneMonthUsd();
        }
        // E.g. one month 16.67 gives 16.67 × 0.30 = 5.001, rounded to 5.00, so 100.00 SEMESTRAL is
        // due at 95.00; without the pilot flag the discount is 0.00 and amount equals list.
        BigDecimal discount = pilotFirstPayment ? money(oneMonth.multiply(PILOT_RATE)) : money(BigDecimal.ZERO);
        return new Quote(priceOption, plan, period, list, discount, list.subtract(discount), pilotFirstPayment);
    }

    private static int months(BillingPeriod period) {
        // As a switch expression over the enum with no default, adding a BillingPeriod constant
        // stops this compiling until it gets a month count here.
        return switch (period) {
            case MONTHLY -> 1;
            case SEMESTRAL -> 6;
            case ANNUAL -> 12;
        };
    }

    private static BigDecimal money(BigDecimal value) {
        // All stored money values have exactly two decimals, rounding HALF_UP, so 5.001 becomes
        // 5.00 and 16.665 becomes 16.67.
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * One catalog entry, with both prices already at cents.
     */
    public record PriceOption(String key, RestaurantPlan plan, DeploymentMode mode,
                              BillingPeriod period, BigDecimal priceUsd, BigDecimal oneMonthUsd) {
    }

    /**
     * amountUsd is always listPriceUsd minus discountUsd, and pilotDiscount echoes the requested
     * flag even when the discount is computed from the row.
     */
    public record Quote(String priceOption, RestaurantPlan plan, BillingPeriod period,
                        BigDecimal listPriceUsd, BigDecimal discountUsd, BigDecimal amountUsd,
                        boolean pilotDiscount) {
    }
}
