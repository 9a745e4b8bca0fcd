package com.jaltanex.ember.identity.exception;

/**
 * The reset token is unknown, already used, expired, or belongs to an account
 * that is no longer eligible. All collapse to one message so the endpoint does
 * not confirm which case occurred.
 */
public class ResetLinkInvalidException extends RuntimeException {

	/**
	 * The single message hides which invalid case applied.
	 */
	public ResetLinkInvalidException() {
		super("This password reset link is no longer valid");
	}
}
