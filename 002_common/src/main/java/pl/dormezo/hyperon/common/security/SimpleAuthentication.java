/*
 * Wraps already loaded user details as a Spring Security Authentication whose authorities and name
 * come from those details.
 */
package pl.dormezo.hyperon.common.security;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * An authenticated principal set without a password check.
 */
public class SimpleAuthentication implements Authentication {

    private final UserDetails userDetails;
    /**
     * Starts out authenticated; setAuthenticated can switch it off later.
     */
    private boolean authenticated = true;

    public SimpleAuthentication(UserDetails userDetails) {
        this.userDetails = userDetails;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        return userDetails.getAuthorities();
    }

    @Override
    public Object getCredentials() {
        // Holds no credentials, so this always returns null.
        return null;
    }

    @Override
    public Object getDetails() {
        return null;
    }

    @Override
    public Object getPrincipal() {
        // The principal is the UserDetails object itself, so callers can cast it back.
        return userDetails;
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    @Override
    public String getName() {
        // The name is the username of the wrapped details.
        return userDetails.getUsername();
    }
}
