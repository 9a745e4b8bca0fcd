package com.jaltanex.ember.referral.dto;

import java.time.Instant;
import java.util.List;

/** A restaurant's referral info for the admin detail view. */
public record AdminReferralResponse(
    String code, List<ReferralSnapshotItem> referrals, Instant syncedAt, boolean eligible) {}
