package com.jaltanex.ember.identity.config;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Supplies the UTC {@link Clock} used by the identity services for their TTL
 * logic (token expiry, cooldowns).
 */
@Configuration
public class IdentityClockConfig {

	@Bean
	public Clock clock() {
		// UTC keeps stored instants and TTL comparisons independent of the host time zone.
		return Clock.systemUTC();
	}
}
