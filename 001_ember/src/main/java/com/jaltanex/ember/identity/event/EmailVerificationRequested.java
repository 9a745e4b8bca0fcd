package com.jaltanex.ember.identity.event;

/**
 * Published when a <strong>new pending (unverified) customer account</strong> needs
 * its email-verification link; a listener builds and sends the email.
 * {@code rawToken} is delivered out-of-band and is never stored;
 * {@code linkBase} is the origin the emailed link is built on.
 *
 * <p><strong>Never log this event (or its {@link #rawToken} / {@link #linkBase})</strong>:
 * a logged {@code rawToken} grants the ability to mark an account's email as
 * verified. {@link #toString()} is deliberately redacting.
 */
public record EmailVerificationRequested(String email, String name, String rawToken, String linkBase) {

	/** Redacting: never prints {@link #rawToken} or {@link #linkBase}. */
	@Override
	public String toString() {
		// Only the email is printed, so logging this record cannot leak the token or link origin.
		return "EmailVerificationRequested[email=" + email + "]";
	}
}
