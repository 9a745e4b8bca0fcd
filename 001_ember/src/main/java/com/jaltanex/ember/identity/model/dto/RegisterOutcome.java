package com.jaltanex.ember.identity.model.dto;

/**
 * The result of a registration. Exactly one side is set: either the
 * freshly-logged-in {@link AuthResponse}, or a {@link #pendingEmail()} when the
 * account was created but needs email verification.
 */
public record RegisterOutcome(AuthResponse auth, String pendingEmail) {

	/** A logged-in registration. */
	public static RegisterOutcome loggedIn(AuthResponse auth) {
		// auth set and pendingEmail null, so verificationRequired() is false.
		return new RegisterOutcome(auth, null);
	}

	/** A registration that is waiting on email verification. */
	public static RegisterOutcome verificationSent(String email) {
		// auth null, so verificationRequired() is true.
		return new RegisterOutcome(null, email);
	}

	/** Whether the account exists but login is blocked until it is verified. */
	public boolean verificationRequired() {
		// Relies on the factories keeping exactly one side set; a record built directly with both
		// null would read as pending.
		return auth == null;
	}
}
