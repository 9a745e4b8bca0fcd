package com.jaltanex.ember.referral.dto;

import jakarta.validation.constraints.Email;
import jakarta.validation.constraints.Size;

/**
 * Request to email an ambassador their referral code. The address is optional.
 */
public record AmbassadorEmailRequest(@Email @Size(max = 254) String email) {}
