package com.jaltanex.ember.referral.model;

/**
 * Lifecycle of a single referral (one referred restaurant under one code).
 *
 * <pre>
 *   PENDING
 *      ├─► SECOND_PAYMENT
 *      │      ├─► REWARD_APPLIED
 *      │      └─► VOIDED
 *      └─► VOIDED
 * </pre>
 *
 * Transitions are forward-only and validated in {@link #canMoveTo}.
 */
public enum ReferralStatus {

    /** Awaiting the second payment. */
    PENDING,

    /** Second payment recorded. */
    SECOND_PAYMENT,

    /** Reward applied to the referrer. */
    REWARD_APPLIED,

    /** Referral voided — no reward. */
    VOIDED;

    /**
     * Terminal states allow no move, and no status may move to itself. A null next yields false
     * for every status.
     */
    public boolean canMoveTo(ReferralStatus next) {
        return switch (this) {
            case PENDING -> next == SECOND_PAYMENT || next == VOIDED;
            case SECOND_PAYMENT -> next == REWARD_APPLIED || next == VOIDED;
            case REWARD_APPLIED, VOIDED -> false;
        };
    }
}
