/*
 * Status change for a referral: status and version are required, and the optional note is capped
 * at 500 characters.
 */
package com.jaltanex.ember.referral.dto;

import com.jaltanex.ember.referral.model.ReferralStatus;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

public record ReferralStatusUpdateRequest(
    @NotNull ReferralStatus status, @Size(max = 500) String note, @NotNull Long version) {}
