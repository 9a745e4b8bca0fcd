package com.jaltanex.ember.referral.dto;

import java.util.List;

/** A restaurant's referral code, its referrals and whether it is eligible. */
public record ReferralSnapshot(
    String code, List<ReferralSnapshotItem> referrals, boolean eligible) {}
