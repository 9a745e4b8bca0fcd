/*
 * Maps one row per verification link to email_verification_tokens. Each row holds the owning
 * user's id, the hash of the link's raw token, and when the link was made, expires and was used.
 */
package com.jaltanex.ember.identity.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A single-use e-mail verification link; only the hash of its raw token is stored.
 */
@Entity
@Table(name = "email_verification_tokens")
@Getter
@Setter
@NoArgsConstructor
public class EmailVerificationToken {

	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	private UUID id;

	@Column(name = "user_id", nullable = false)
	private String userId;

	/**
	 * Unique, so looking up a hash by equality finds at most one token row.
	 */
	@Column(name = "token_hash", nullable = false, unique = true)
	private String tokenHash;

	@Column(name = "created_at", nullable = false)
	private Instant createdAt;

	@Column(name = "expires_at", nullable = false)
	private Instant expiresAt;

	/**
	 * Null until the link has been used.
	 */
	@Column(name = "used_at")
	private Instant usedAt;
}
