/*
 * Holds the RSA key pair that signs licences and Hub messages, built once from a Base64 PKCS#8
 * private key in configuration. Each signing method passes its fields and the private key to
 * LicenseKeyParser. It wraps checked crypto or I/O failures in IllegalStateException, so callers
 * never handle checked exceptions. The matching public key is exposed for checking signatures made
 * here.
 */
package com.jaltanex.ember.licensing.service;

import com.jaltanex.ember.hub.license.LicenseKey;
import com.jaltanex.ember.hub.license.LicenseKeyParser;
import com.jaltanex.ember.hub.license.OfflineGrant;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Lazy
public class LicenseIssuingService {

    private final PrivateKey privateKey;

    private final PublicKey publicKey;

    /**
     * The bean is lazy, so a bad key is reported when the service is first requested rather than
     * at startup. Bad Base64, a non-RSA key and a key without CRT parts all end in the same
     * IllegalStateException.
     */
    public LicenseIssuingService(@Value("${hub.license.private-key}") String privateKeyBase64) {
        try {
            byte[] keyBytes = Base64.getDecoder().decode(privateKeyBase64);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            RSAPrivateCrtKey priv = (RSAPrivateCrtKey) kf.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
            this.privateKey = priv;
            // The public key is rebuilt from the private key's modulus and public exponent. The
            // two always match, and no separate public-key setting is needed.
            this.publicKey = kf.generatePublic(new RSAPublicKeySpec(priv.getModulus(), priv.getPublicExponent()));
        } catch (GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
            throw new IllegalStateException("hub.license.private-key inválida: no se pudo cargar como clave RSA PKCS8.", e);
        }
    }

    public String issue(UUID restaurantId) {
        try {
            // The licence is stamped with the current instant at the moment of signing, not with a
            // time supplied by the caller.
            return LicenseKeyParser.sign(new LicenseKey(restaurantId, Instant.now()), privateKey);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("No se pudo firmar la licencia.", e);
        }
    }

    /** Firma una licencia con la concesión offline incluida dentro del documento firmado. */
    public String issueOffline(UUID restaurantId, OfflineGrant grant) {
        try {
            return LicenseKeyParser.sign(new LicenseKey(restaurantId, Instant.now(), grant), privateKey);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("No se pudo firmar la licencia.", e);
        }
    }

    /**
     * serverTime arrives already formatted as text, and the signature covers these exact strings.
     * The verifier must receive the same status, time and nonce text, or the check fails.
     */
    public String signHeartbeat(String status, String serverTime, String nonce) {
        try {
            return LicenseKeyParser.signHeartbeat(status, serverTime, nonce, privateKey);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No se pudo firmar el heartbeat.", e);
        }
    }

    public String signUpdate(String version, String sha256) {
        try {
            return LicenseKeyParser.signUpdate(version, sha256, privateKey);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No se pudo firmar la actualización del Hub.", e);
        }
    }

    /**
     * Signs the fields carried in HubHeartbeatResponse.AdminPasswordReset together with a nonce,
     * so the reset gets a signature separate from the heartbeat's.
     */
    public String signAdminReset(String resetId, String email, String passwordHash, String nonce) {
        try {
            return LicenseKeyParser.signAdminReset(resetId, email, passwordHash, nonce, privateKey);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No se pudo firmar el restablecimiento de contraseña.", e);
        }
    }

    /**
     * This is the counterpart of the signing key, derived in the constructor rather than
     * configured.
     */
    public PublicKey publicKey() {
        return publicKey;
    }
}
