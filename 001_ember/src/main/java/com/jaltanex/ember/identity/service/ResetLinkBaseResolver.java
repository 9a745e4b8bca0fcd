package com.jaltanex.ember.identity.service;

import com.jaltanex.ember.config.CorsProperties;
import com.jaltanex.ember.notification.MailProperties;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The base of e-mailed links: the request's origin when it is one of the allowed front-end origins,
 * else {@code ember.mail.public-app-url}, so a forged origin never lands in a mail.
 */
@Component
@RequiredArgsConstructor
public class ResetLinkBaseResolver {

	private final CorsProperties corsProperties;

	private final MailProperties mailProperties;

	public String resolve(String origin) {
		// The origin must be an exact string match in the allowed list; anything else falls back
		// to the configured URL.
		String base = origin != null && corsProperties.getAllowedOrigins().contains(origin)
				? origin : mailProperties.getPublicAppUrl();
		// One trailing slash is dropped so callers can append a path without doubling it.
		return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}
}
