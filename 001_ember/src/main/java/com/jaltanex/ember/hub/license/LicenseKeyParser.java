/*
 * Signs and verifies the cloud's RSA messages. sign turns a LicenseKey into JSON and appends its
 * signature, the static signing methods sign newline-joined fields behind a purpose tag, and
 * parseAndVerify undoes sign on the Hub. Verification runs in a fixed order: split, strict decode,
 * signature over the raw JSON bytes, then JSON parsing and content checks. So no JSON is read
 * before its signature holds. Signing needs only a private key and static calls; verifying needs
 * an instance and the public key.
 */
package com.jaltanex.ember.hub.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

/**
 * Licence keys and the cloud's signed messages, all SHA256withRSA.
 *
 * <p>A licence key is {@code base64url(JSON LicenseKey) + "." + base64url(signature of those JSON bytes)},
 * without padding. The heartbeat, update and admin-reset signatures are base64url signatures of their
 * fields joined by newlines after a purpose tag, so one cannot stand in for another.
 */
public class LicenseKeyParser {

    private static final String ALGORITHM = "SHA256withRSA";
    /**
     * The JavaTimeModule handles issuedAt as an Instant; with timestamps turned off it is written
     * as an ISO-8601 string rather than a number.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    /**
     * Padding is left off, and decode relies on this when it re-encodes a part to compare it.
     */
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();
    private static final Base64.Decoder DECODER = Base64.getUrlDecoder();

    /**
     * The signature covers exactly the JSON bytes placed in the first part, so the verifier checks
     * those bytes without serialising them again.
     */
    public static String sign(LicenseKey key, PrivateKey privateKey) throws GeneralSecurityException, IOException {
        byte[] payload = MAPPER.writeValueAsBytes(key);
        return ENCODER.encodeToString(payload) + "." + ENCODER.encodeToString(signBytes(payload, privateKey));
    }

    public static String signHeartbeat(String status, String serverTime, String nonce, PrivateKey privateKey)
            throws GeneralSecurityException {
        return signFields(privateKey, "heartbeat", status, serverTime, nonce);
    }

    public static String signUpdate(String version, String sha256, PrivateKey privateKey)
            throws GeneralSecurityException {
        return signFields(privateKey, "update", version, sha256);
    }

    public static String signAdminReset(String resetId, String email, String passwordHash, String nonce,
                                        PrivateKey privateKey) throws GeneralSecurityException {
        return signFields(privateKey, "admin-reset", resetId, email, passwordHash, nonce);
    }

    /** Returns the licence only when its encoding, signature and content all verify. */
    public LicenseKey parseAndVerify(String key, PublicKey publicKey) throws InvalidLicenseException {
        if (key == null || key.isBlank()) {
            throw new InvalidLicenseException("La licencia está vacía.");
        }
        // The -1 limit keeps trailing empty parts. For example, "a.b." splits into three parts and
        // fails the count; without the limit it would pass as two.
        String[] parts = key.strip().split("\\.", -1);
        if (parts.length != 2) {
            throw new InvalidLicenseException("La licencia no tiene el formato esperado.");
        }
        byte[] payload = decode(parts[0]);
        byte[] signature = decode(parts[1]);
        // The signature is checked over the decoded payload bytes before any JSON is parsed.
        try {
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(payload);
            if (!verifier.verify(signature)) {
                throw new InvalidLicenseException("La firma de la licencia no es válida.");
            }
        } catch (GeneralSecurityException e) {
            // A malformed key or signature shows up as a GeneralSecurityException and is reported
            // with the same message as a signature that does not match.
            throw new InvalidLicenseException("La firma de la licencia no es válida.", e);
        }
        LicenseKey license;
        try {
            // Parsed from the very bytes that were verified, so the content matches what was
            // signed.
            license = MAPPER.readValue(payload, LicenseKey.class);
        } catch (IOException e) {
            throw new InvalidLicenseException("El contenido de la licencia no es válido.", e);
        }
        // A correctly signed licence is still refused if the signed JSON lacks the restaurant or
        // the issue time.
        if (license.restaurantId() == null || license.issuedAt() == null) {
            throw new InvalidLicenseException("El contenido de la licencia está incompleto.");
        }
        OfflineGrant grant = license.grant();
        // An offline grant must name the business, its slug and the admin e-mail, and must carry a
        // well-formed equipment code; adminName may be blank.
        if (grant != null && (isBlank(grant.name()) || isBlank(grant.slug()) || isBlank(grant.adminEmail())
                || !EquipmentCode.isValid(grant.equipmentCode()))) {
            throw new InvalidLicenseException("La concesión de la licencia está incompleta.");
        }
        return license;
    }

    /** Only the canonical base64url form is accepted, so no changed character decodes to the same bytes. */
    private static byte[] decode(String part) throws InvalidLicenseException {
        try {
            byte[] bytes = DECODER.decode(part);
            // Re-encoding and comparing refuses any input that is not canonical. For example, a
            // padded "AA==" re-encodes as "AA" and is refused. Empty input decodes to zero bytes
            // and is refused too.
            if (bytes.length > 0 && ENCODER.encodeToString(bytes).equals(part)) {
                return bytes;
            }
        } catch (IllegalArgumentException e) {
            throw new InvalidLicenseException("La licencia no está bien codificada.", e);
        }
        throw new InvalidLicenseException("La licencia no está bien codificada.");
    }

    private static String signFields(PrivateKey privateKey, String... fields) throws GeneralSecurityException {
        // For example, signUpdate("1.2", "abc") signs the UTF-8 bytes of "update\n1.2\nabc".
        // Because the tag comes first, the same values under another purpose give a different
        // message.
        byte[] message = String.join("\n", Arrays.asList(fields)).getBytes(StandardCharsets.UTF_8);
        return ENCODER.encodeToString(signBytes(message, privateKey));
    }

    private static byte[] signBytes(byte[] data, PrivateKey privateKey) throws GeneralSecurityException {
        Signature signer = Signature.getInstance(ALGORITHM);
        signer.initSign(privateKey);
        signer.update(data);
        return signer.sign();
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
