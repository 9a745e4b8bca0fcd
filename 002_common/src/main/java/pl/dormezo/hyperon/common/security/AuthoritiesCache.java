/*
 * Keeps one GrantedAuthority per right code in a process-wide concurrent map, so repeated lookups
 * for a code return the same instance.
 */
package pl.dormezo.hyperon.common.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * One shared authority object per right code.
 */
public final class AuthoritiesCache {

    private static final Map<String, GrantedAuthority> AUTHORITIES = new ConcurrentHashMap<>();

    private AuthoritiesCache() {
    }

    public static GrantedAuthority getAuthority(String rightCode) {
        // computeIfAbsent creates the authority at most once per code, even with concurrent
        // callers, and entries stay for the life of the process.
        return AUTHORITIES.computeIfAbsent(rightCode, SimpleGrantedAuthority::new);
    }
}
