package com.jaltanex.ember.identity.exception;

/**
 * The verification token is unknown, already used, expired, or its account no
 * longer needs verification. All collapse to one message so the endpoint never
 * reveals which case occurred.
 */
public class VerifyLinkInvalidException extends RuntimeException {

	/**
	 * The single message hides which invalid case applied.
	 */
	public VerifyLinkInvalidException() {
		super("This email verification link is no longer valid");
	}
}
