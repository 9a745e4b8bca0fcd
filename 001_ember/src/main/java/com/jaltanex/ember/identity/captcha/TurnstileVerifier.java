package com.jaltanex.ember.identity.captcha;

import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/**
 * Verifies Cloudflare Turnstile tokens against the siteverify API. When no
 * secret is configured the check is skipped.
 */
public class TurnstileVerifier {

	private final RestClient client;

	private final TurnstileProperties properties;

	public TurnstileVerifier(RestClient.Builder builder, TurnstileProperties properties) {
		this.client = builder.build();
		this.properties = properties;
	}

	/** True when a secret is configured and tokens must be verified. */
	public boolean isEnabled() {
		// Null and whitespace-only secrets both count as unset, so the check is skipped.
		return properties.getSecretKey() != null && !properties.getSecretKey().isBlank();
	}

	/**
	 * Verifies a Turnstile token, throwing {@link CaptchaFailedException} on any
	 * failure. A no-op when the check is disabled.
	 */
	public void check(String token) {
		if (!isEnabled()) {
			return;
		}
		// A missing token is rejected without a network call.
		if (token == null || token.isBlank()) {
			throw new CaptchaFailedException();
		}
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		// Sent as form fields, the format siteverify expects.
		form.add("secret", properties.getSecretKey());
		form.add("response", token);
		Map<?, ?> answer;
		try {
			answer = client.post()
					.uri(properties.getVerifyUrl())
					.contentType(MediaType.APPLICATION_FORM_URLENCODED)
					.body(form)
					.retrieve()
					.body(Map.class);
		}
		catch (RestClientException e) {
			throw new CaptchaFailedException();
		}
		// Only a literal boolean true passes; a missing field, a string "true" or an empty body
		// all fail.
		if (answer == null || !Boolean.TRUE.equals(answer.get("success"))) {
			throw new CaptchaFailedException();
		}
	}
}
