/*
 * Unchecked error whose message leaves open whether the PIN or the password failed.
 */
package com.jaltanex.ember.identity.exception;

public class InvalidPinException extends RuntimeException {

	public InvalidPinException() {
		super("Invalid PIN or password");
	}
}
