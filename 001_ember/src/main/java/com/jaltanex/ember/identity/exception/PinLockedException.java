/*
 * Unchecked error whose message points the user to password sign-in instead.
 */
package com.jaltanex.ember.identity.exception;

public class PinLockedException extends RuntimeException {

	public PinLockedException() {
		super("Too many failed PIN attempts. Use your password.");
	}
}
