package com.jaltanex.ember.identity.exception;

/**
 * The customer's account exists and the password is correct, but the email
 * address has not been confirmed yet - so customer login cannot proceed.
 */
public class EmailNotVerifiedException extends RuntimeException {

	/**
	 * The message is user-facing and tells the customer what to do next.
	 */
	public EmailNotVerifiedException() {
		super("Confirm your email before logging in");
	}
}
