package com.jaltanex.ember.identity.captcha;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Cloudflare Turnstile settings. An empty or blank {@link #secretKey} disables
 * the check entirely.
 */
@Getter
@Setter
@ConfigurationProperties(prefix = "ember.turnstile")
public class TurnstileProperties {

	/**
	 * The empty default leaves the check disabled until a secret is configured.
	 */
	private String secretKey = "";

	/**
	 * Overridable so tests can point at a local stub.
	 */
	private String verifyUrl = "https://challenges.cloudflare.com/turnstile/v0/siteverify";
}
