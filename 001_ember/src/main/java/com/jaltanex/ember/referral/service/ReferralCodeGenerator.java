package com.jaltanex.ember.referral.service;

import com.jaltanex.ember.referral.repository.ReferralCodeRepository;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Generates random referral codes from an alphabet without easily confused
 * characters (0, 1, I, L, O), and normalizes user-entered codes.
 */
@Component
public class ReferralCodeGenerator {

  /** 31 symbols: A–Z and 2–9, minus I, L and O. */
  public static final String ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";

  /**
   * With 31 symbols, 6 characters give 31^6 = 887,503,681 possible codes.
   */
  public static final int LENGTH = 6;

  /** Accepted format after normalizing: 4–12 upper-case letters or digits. */
  public static final Pattern FORMAT = Pattern.compile("^[A-Z0-9]{4,12}$");

  /** Collision retries before giving up. */
  private static final int MAX_ATTEMPTS = 20;

  /**
   * Shared across calls; SecureRandom keeps codes hard to guess.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private final ReferralCodeRepository codeRepository;

  public ReferralCodeGenerator(ReferralCodeRepository codeRepository) {
    this.codeRepository = codeRepository;
  }

  /** A fresh code not present in the registry. */
  public String newCode() {
    // After 20 straight collisions it throws IllegalStateException, which fails the calling
    // transaction.
    for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
      String candidate = randomCode();
      if (!codeRepository.existsById(candidate)) {
        return candidate;
      }
    }
    throw new IllegalStateException("Could not generate a unique referral code");
  }

  static String randomCode() {
    StringBuilder sb = new StringBuilder(LENGTH);
    for (int i = 0; i < LENGTH; i++) {
      // Generated codes always match FORMAT: 6 characters from A–Z and 2–9.
      sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
    }
    return sb.toString();
  }

  /** Drop whitespace, upper-case. Null for null or blank input. */
  public static String normalize(String raw) {
    if (raw == null) {
      return null;
    }
    // Removes inner whitespace too, so "ab 12 cd" becomes "AB12CD"; Locale.ROOT avoids
    // locale-specific casing.
    String code = raw.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
    return code.isEmpty() ? null : code;
  }
}
