package com.jaltanex.ember.referral.dto;

import com.jaltanex.ember.referral.model.ReferralStatus;

import java.time.Instant;

/** One referral as seen from the restaurant portal. */
public record ReferralSnapshotItem(String restaurantName, Instant createdAt, ReferralStatus status) {}
