package com.jaltanex.ember.referral.model;

/** Who owns a referral code. */
public enum ReferralOwnerType {
    /** The code belongs to a restaurant. */
    RESTAURANT,
    /** The code belongs to an ambassador. */
    AMBASSADOR
}
