package com.jaltanex.ember.referral.dto;

import com.jaltanex.ember.referral.model.ReferralOwnerType;
import com.jaltanex.ember.referral.model.ReferralStatus;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;

import java.time.Instant;
import java.util.UUID;

/** A resolved referral with its referrer and referred restaurant details. */
public record ReferralRow(
    UUID id,
    String code,
    ReferralOwnerType referrerType,
    UUID referrerRestaurantId,
    UUID ambassadorId,
    String referrerName,
    UUID referredRestaurantId,
    String referredRestaurantName,
    RestaurantPlan referredPlan,
    ReferralStatus status,
    String note,
    Instant createdAt,
    Instant secondPaymentAt,
    Instant rewardAppliedAt,
    Instant voidedAt,
    Long version) {}
