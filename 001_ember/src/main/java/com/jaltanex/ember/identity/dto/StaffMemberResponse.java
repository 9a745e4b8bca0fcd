/*
 * Carries one staff account's identity, role, work details and credential state to clients; the
 * shorter constructor leaves the two credential timestamps null.
 */
package com.jaltanex.ember.identity.dto;

import com.jaltanex.ember.identity.model.Role;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * A staff account with its work and credential details.
 */
public record StaffMemberResponse(
		String id,
		String name,
		String email,
		Role role,
		Instant createdAt,
		Boolean active,
		String shift,
		String contractType,
		String location,
		BigDecimal efficiencyPercentage,
		BigDecimal pendingHours,
		boolean hasPin,
		Instant passwordResetAvailableAt,
		Instant pinUpdatedAt
) {
	/**
	 * For callers with no reset or PIN timestamps to report; both trailing fields come out null.
	 */
	public StaffMemberResponse(String id, String name, String email, Role role, Instant createdAt, Boolean active,
			String shift, String contractType, String location, BigDecimal efficiencyPercentage,
			BigDecimal pendingHours, boolean hasPin) {
		this(id, name, email, role, createdAt, active, shift, contractType, location, efficiencyPercentage, pendingHours, hasPin, null, null);
	}
}
