package com.jaltanex.ember.referral.email;

import java.util.UUID;

/**
 * Asks for an ambassador's code to be emailed once the current transaction
 * commits.
 */
public record AmbassadorCodeEmailRequested(UUID ambassadorId, String operatorEmail) {}
