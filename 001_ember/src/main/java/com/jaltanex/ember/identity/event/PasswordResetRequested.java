package com.jaltanex.ember.identity.event;

/**
 * Published when a customer requests a password reset; a listener emails a
 * link. {@code rawToken} is the reset token delivered out-of-band and
 * {@code linkBase} is the origin the emailed link is built on.
 *
 * <p><strong>Never log this event (or its {@link #rawToken}/{@link #linkBase})</strong>:
 * a logged {@code rawToken} grants the ability to take over the account.
 * {@link #toString()} is deliberately redacting.
 */
public record PasswordResetRequested(String email, String name, String rawToken, String linkBase) {

	/** Redacting: never prints {@link #rawToken} or {@link #linkBase}. */
	@Override
	public String toString() {
		// Only the email is printed, so logging this record cannot leak the reset token.
		return "PasswordResetRequested[email=" + email + "]";
	}
}
