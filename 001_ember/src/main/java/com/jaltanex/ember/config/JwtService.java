package com.jaltanex.ember.config;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Issues and reads the sign-in JWT (HMAC-SHA, key from {@code ember.security.jwt.secret}). The
 * subject is the e-mail; the claims carry the tenant, the token version and whether the
 * caller is a platform operator.
 */
@Component
public class JwtService {

    /**
     * Read back by the filter; renaming one makes tokens already issued lose that claim.
     */
    public static final String TENANT_ID = "tenantId";
    public static final String TOKEN_VERSION = "tokenVersion";
    public static final String PLATFORM = "platform";

    private final SecretKey key;
    private final Duration expiration;
    private final Clock clock;

    public JwtService(@Value("${ember.security.jwt.secret}") String secret,
                      @Value("${ember.security.jwt.expiration}") Duration expiration,
                      Clock clock) {
        // At least 32 bytes, or Keys refuses the key as too weak for HS256.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
        this.expiration = expiration;
        this.clock = clock;
    }

    /**
     * A null tenant leaves the filter with no tenant to bind.
     */
    public String issue(String email, UUID tenantId, int tokenVersion, boolean platform) {
        Instant now = clock.instant();
        return Jwts.builder()
                .subject(email)
                .claim(TENANT_ID, tenantId == null ? null : tenantId.toString())
                .claim(TOKEN_VERSION, tokenVersion)
                .claim(PLATFORM, platform)
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plus(expiration)))
                .signWith(key)
                .compact();
    }

    /** The verified claims; throws {@link io.jsonwebtoken.JwtException} for a bad or expired token. */
    public Claims parse(String token) {
        return Jwts.parser()
                .verifyWith(key)
                .clock(() -> Date.from(clock.instant()))
                .build()
                .parseSignedClaims(token)
                .getPayload();
    }
}
