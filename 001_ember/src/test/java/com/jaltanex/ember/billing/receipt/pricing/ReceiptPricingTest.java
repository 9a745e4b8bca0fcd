/*
 * Unit-tests the subscription price rules without a Spring context. Two annual PRO rows are put
 * into ReceiptPricingProperties, which feed ReceiptPricing, and that in turn feeds a
 * ReceiptService whose other collaborators are null, so only quote and validate run. One test
 * traces the accepted quotes: a catalog row with the pilot discount, a manual price, and a hub row
 * that carries another plan. The other test lists the quotes and payment details that must be
 * refused.
 */
package com.jaltanex.ember.billing.receipt.pricing;

import com.jaltanex.ember.billing.receipt.dto.PaymentDetails;
import com.jaltanex.ember.billing.receipt.model.ReceiptCurrency;
import com.jaltanex.ember.billing.receipt.model.ReceiptPaymentMethod;
import com.jaltanex.ember.billing.receipt.service.ReceiptService;
import com.jaltanex.ember.restaurant.model.BillingPeriod;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.jaltanex.ember.restaurant.model.DeploymentMode.CLOUD;
import static com.jaltanex.ember.restaurant.model.DeploymentMode.HUB;
import static com.jaltanex.ember.restaurant.model.RestaurantPlan.ENTERPRISE;
import static com.jaltanex.ember.restaurant.model.RestaurantPlan.PRO;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

/** The subscription price rules: catalog rows, the manual price, the pilot discount and the checks. */
class ReceiptPricingTest {

    /**
     * Every row is PRO, ANNUAL and has a one-month price of 25. Only the key, the mode and the
     * price vary, so each test case turns on those three.
     */
    static ReceiptPricingProperties.Row row(String key, DeploymentMode mode, String price) {
        ReceiptPricingProperties.Row row = new ReceiptPricingProperties.Row();
        row.setKey(key);
        row.setPlan(PRO);
        row.setMode(mode);
        row.setPeriod(BillingPeriod.ANNUAL);
        row.setPriceUsd(new BigDecimal(price));
        row.setOneMonthUsd(new BigDecimal("25"));
        return row;
    }

    /**
     * Field initializers and instance blocks run in textual order, so the rows are set before
     * pricing is built from these properties on the line after the block.
     */
    final ReceiptPricingProperties properties = new ReceiptPricingProperties();
    {
        // The hub price has three decimals so the rounding to cents shows: 300.004 becomes 300.00.
        properties.setPrices(List.of(row("PRO_Y", CLOUD, "240"), row("HUB_Y", HUB, "300.004")));
    }
    final ReceiptPricing pricing = new ReceiptPricing(properties);
    /**
     * Only the pricing argument is real; the other seven are null.
     */
    final ReceiptService service = new ReceiptService(null, null, pricing, null, null, null, null, null);

    @Test
    void catalogAndManualQuotesWithThePilotDiscount() {
        // isEqualTo on BigDecimal also compares scale, so this checks the rounded value 300.00
        // exactly. It also checks that the CLOUD row is not offered to a hub.
        assertThat(pricing.optionsFor(HUB)).singleElement()
                .satisfies(o -> assertThat(o.priceUsd()).isEqualTo(new BigDecimal("300.00")));
        // The pilot's first payment takes 30 % of one month off the period's price.
        ReceiptPricing.Quote catalog = service.quote(CLOUD, PRO, true, "PRO_Y", null, null);
        // The period comes from the PRO_Y row, not from the last two arguments, which are null.
        assertThat(catalog.period()).isEqualTo(BillingPeriod.ANNUAL);
        // 30 % of the row's one-month price: 0.30 × 25 = 7.50.
        assertThat(catalog.discountUsd()).isEqualByComparingTo("7.50");
        // 240 − 7.50 = 232.50.
        assertThat(catalog.amountUsd()).isEqualByComparingTo("232.50");
        // A MANUAL key takes its amount and period from the last two arguments, and it keeps the
        // restaurant's own plan, FREE.
        ReceiptPricing.Quote manual = service.quote(HUB, RestaurantPlan.FREE, false, "MANUAL", BigDecimal.TEN,
                BillingPeriod.MONTHLY);
        assertThat(manual.plan()).isEqualTo(RestaurantPlan.FREE);
        assertThat(manual.amountUsd()).isEqualByComparingTo("10.00");
        // A hub's catalog price may carry another plan than the restaurant's.
        assertThat(service.quote(HUB, ENTERPRISE, false, "HUB_Y", null, null).plan()).isEqualTo(PRO);
    }

    @Test
    void refusedQuotesAndPayments() {
        // No row has the key NONE.
        assertThatIllegalArgumentException().isThrownBy(() -> service.quote(CLOUD, PRO, false, "NONE", null, null));
        // The hub row is refused for a CLOUD restaurant.
        assertThatIllegalArgumentException().isThrownBy(() -> service.quote(CLOUD, PRO, false, "HUB_Y", null, null));
        // Unlike the hub case below, a cloud restaurant's plan must match the row's plan:
        // ENTERPRISE against a PRO row.
        assertThatIllegalArgumentException()
                .isThrownBy(() -> service.quote(CLOUD, ENTERPRISE, false, "PRO_Y", null, null));
        // A manual price of zero is refused, and so is a manual price with no period.
        assertThatIllegalArgumentException().isThrownBy(() -> service.quote(CLOUD, PRO, false, "MANUAL",
                BigDecimal.ZERO, BillingPeriod.MONTHLY));
        assertThatIllegalArgumentException().isThrownBy(() -> service.quote(CLOUD, PRO, false, "MANUAL",
                BigDecimal.TEN, null));

        // A NIO payment with a null sixth argument is refused. The last call in this test passes
        // the same payment with 10 there.
        assertThatIllegalArgumentException().isThrownBy(() -> service.validate(new PaymentDetails("PRO_Y", null, null,
                null, ReceiptCurrency.NIO, null, ReceiptPaymentMethod.PAYPAL, "r", false)));
        // A MANUAL payment in USD with a blank fourth argument is refused.
        assertThatIllegalArgumentException().isThrownBy(() -> service.validate(new PaymentDetails("MANUAL",
                BigDecimal.TEN, BillingPeriod.MONTHLY, " ", ReceiptCurrency.USD, null, ReceiptPaymentMethod.PAYPAL,
                "r", false)));
        // Passing means validate returns without throwing.
        service.validate(new PaymentDetails("PRO_Y", null, null, null, ReceiptCurrency.NIO, BigDecimal.TEN,
                ReceiptPaymentMethod.PAYPAL, "r", false));
    }
}
