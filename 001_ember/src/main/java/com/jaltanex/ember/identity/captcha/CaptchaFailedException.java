package com.jaltanex.ember.identity.captcha;

/**
 * Thrown when a Cloudflare Turnstile token is missing or fails verification.
 */
public class CaptchaFailedException extends RuntimeException {

	/**
	 * The message is shown to the user and does not say whether the token was missing or rejected.
	 */
	public CaptchaFailedException() {
		super("The anti-bot check failed; reload the page and try again");
	}
}
