/*
 * Registers the Turnstile verifier bean and binds its settings, giving the verifier an HTTP client
 * with fixed timeouts so a slow siteverify call fails fast instead of holding the request.
 */
package com.jaltanex.ember.identity.captcha;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestClient;

/**
 * Wires {@link TurnstileVerifier} and a bounded HTTP client for calls to the
 * siteverify API.
 */
@Configuration
@EnableConfigurationProperties(TurnstileProperties.class)
public class TurnstileConfig {

	/**
	 * Both timeouts are in milliseconds; a timeout surfaces as a RestClientException, which the
	 * verifier turns into a failed check.
	 */
	private static final int CONNECT_TIMEOUT_MS = 3_000;
	private static final int READ_TIMEOUT_MS = 5_000;

	@Bean
	public TurnstileVerifier turnstileVerifier(TurnstileProperties properties, RestClient.Builder restClientBuilder) {
		var requestFactory = new SimpleClientHttpRequestFactory();
		requestFactory.setConnectTimeout(CONNECT_TIMEOUT_MS);
		requestFactory.setReadTimeout(READ_TIMEOUT_MS);
		return new TurnstileVerifier(restClientBuilder.requestFactory(requestFactory), properties);
	}
}
