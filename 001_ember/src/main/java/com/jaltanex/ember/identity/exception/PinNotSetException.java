/*
 * Unchecked error reporting that an account has no PIN configured.
 */
package com.jaltanex.ember.identity.exception;

public class PinNotSetException extends RuntimeException {

	public PinNotSetException() {
		super("No PIN is set for this account.");
	}
}
