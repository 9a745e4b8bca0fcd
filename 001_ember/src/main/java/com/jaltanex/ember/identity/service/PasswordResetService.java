package com.jaltanex.ember.identity.service;

import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Token helpers shared by the customer e-mail links: a URL-safe raw token and the hash that is
 * stored in its place.
 */
public final class PasswordResetService {

	private static final SecureRandom RANDOM = new SecureRandom();

	private PasswordResetService() {
	}

	/** 32 random bytes, Base64url without padding, so it goes into a link as it is. */
	public static String newRawToken() {
		// 32 bytes encode to 43 unpadded Base64url characters.
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/** SHA-256 hex of the raw token; stored and looked up by equality. */
	public static String hash(String raw) {
		// Always 64 lower-case hex characters. A null raw token throws.
		try {
			return HexFormat.of().formatHex(
					MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Only active customer accounts get e-mail links. */
	public static boolean isEligible(User user) {
		// A null active flag makes the account ineligible.
		return user.getRole() == Role.CUSTOMER && Boolean.TRUE.equals(user.getActive());
	}
}
