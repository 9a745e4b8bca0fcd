/*
 * Turns a machine's hardware fingerprint into a short code of four dash-joined hex groups, and
 * checks that a string has that shape. isValid checks only the shape; it cannot tell whether a
 * code came from any real fingerprint.
 */
package com.jaltanex.ember.hub.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.regex.Pattern;

/** Short code of a machine's hardware fingerprint, shown as A1B2-C3D4-E5F6-7890. */
public final class EquipmentCode {

    /**
     * Upper-case hex only, so a code typed in lower case fails isValid.
     */
    private static final Pattern FORMAT = Pattern.compile("[0-9A-F]{4}(-[0-9A-F]{4}){3}");

    private EquipmentCode() {}

    /** The first 8 bytes of the fingerprint's SHA-256, in upper-case hex groups of four. */
    public static String from(String hardwareFingerprint) {
        // A null or all-blank fingerprint would give the same code for every machine, so it is
        // refused.
        if (hardwareFingerprint == null || hardwareFingerprint.isBlank()) {
            throw new IllegalArgumentException("La huella del equipo está vacía.");
        }
        byte[] digest;
        try {
            // Trimming first means a fingerprint with stray spaces or line breaks gives the same
            // code.
            digest = MessageDigest.getInstance("SHA-256")
                    .digest(hardwareFingerprint.trim().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // Only 8 of the 32 digest bytes are kept, giving 16 hex digits that are split 4+4+4+4.
        String hex = HexFormat.of().formatHex(digest, 0, 8).toUpperCase(Locale.ROOT);
        return hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16);
    }

    public static boolean isValid(String code) {
        return code != null && FORMAT.matcher(code).matches();
    }
}
