package com.jaltanex.ember.referral.dto;

/** Activates or deactivates an ambassador. */
public record AmbassadorActiveRequest(boolean active) {}
