/*
 * Request body of three subscription fields with no validation constraints, so any of them may
 * arrive null.
 */
package com.jaltanex.ember.platform.model.dto;

import com.jaltanex.ember.restaurant.model.BillingPeriod;

import java.time.Instant;

import lombok.Data;

@Data
public class PlatformRestaurantSubscriptionUpdateRequest {

    private Instant planStartedAt;
    private BillingPeriod billingPeriod;
    private Instant planPeriodEnd;
}
