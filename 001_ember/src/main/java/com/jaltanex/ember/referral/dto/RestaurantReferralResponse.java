/*
 * A restaurant's code, its referredBy row and its referral rows.
 */
package com.jaltanex.ember.referral.dto;

import java.util.List;

public record RestaurantReferralResponse(
    String code, ReferralRow referredBy, List<ReferralRow> referrals) {}
