package com.jaltanex.ember.identity.model;

import com.jaltanex.ember.restaurant.model.Restaurant;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

/**
 * A staff or customer account; the e-mail is the sign-in name.
 */
@Entity
@Table(name = "users")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class User {

	@Id
	@GeneratedValue(strategy = GenerationType.UUID)
	private String id;

	/** The home restaurant; null for an account bound to none. */
	@ManyToOne
	@JoinColumn(name = "restaurant_id")
	private Restaurant restaurantId;

	private String name;

	@Column(nullable = false, unique = true, length = 254)
	private String email;

	@Column(name = "password_hash", nullable = false)
	private String passwordHash;

	@Column(name = "pin_hash")
	private String pinHash;

	/**
	 * Stored by name, so renaming a Role constant orphans the rows that hold it.
	 */
	@Enumerated(EnumType.STRING)
	@Column(nullable = false, length = 20)
	private Role role;

	/** A null flag counts as inactive. */
	@Builder.Default
	private Boolean active = true;

	/** Only FALSE means a customer still waiting on e-mail confirmation. */
	@Column(name = "email_verified")
	private Boolean emailVerified;

	/** The branch an admin last switched to, restored at sign-in. */
	@Column(name = "last_branch_id")
	private UUID lastBranchId;

	/**
	 * A primitive, so both the builder and the no-arg constructor start it at false.
	 */
	@Column(name = "must_change_password", nullable = false)
	private boolean mustChangePassword;

	@Column(name = "password_reset_at")
	private Instant passwordResetAt;

	@Column(name = "password_reset_by")
	private String passwordResetBy;

	/** Raised to revoke every JWT issued before. */
	@Column(name = "token_version", nullable = false)
	private int tokenVersion;

	/**
	 * Set by Hibernate on insert and never written again.
	 */
	@CreationTimestamp
	@Column(name = "created_at", updatable = false)
	private Instant createdAt;
}
