/*
 * Ambassador details returned to callers, with a count of that ambassador's referrals for each
 * referral status.
 */
package com.jaltanex.ember.referral.dto;

import com.jaltanex.ember.referral.model.ReferralStatus;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

public record AmbassadorResponse(
    UUID id,
    String name,
    String phone,
    String email,
    boolean active,
    String code,
    Instant createdAt,
    Map<ReferralStatus, Long> counts) {}
