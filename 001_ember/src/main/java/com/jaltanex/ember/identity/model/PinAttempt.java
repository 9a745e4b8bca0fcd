package com.jaltanex.ember.identity.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Consecutive failed PIN checks of one account, and the lock they led to.
 */
@Entity
@Table(name = "pin_attempts")
@Getter
@Setter
@NoArgsConstructor
public class PinAttempt {

	/**
	 * One row per account, keyed by e-mail. The 254 length matches users.email.
	 */
	@Id
	@Column(length = 254)
	private String email;

	/**
	 * Misses since the last lock or success.
	 */
	private int failures;

	@Column(name = "locked_until")
	private Instant lockedUntil;
}
