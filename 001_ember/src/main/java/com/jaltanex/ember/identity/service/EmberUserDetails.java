/*
 * Adapts a User to Spring Security's UserDetails. of copies the e-mail, password hash, role, token
 * version and active flag, and the Lombok getters supply the interface's getUsername, getPassword
 * and isEnabled.
 */
package com.jaltanex.ember.identity.service;

import com.jaltanex.ember.identity.model.User;

import java.util.Collection;
import java.util.List;

import lombok.Getter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The signed-in staff or customer account: username = e-mail, one authority ROLE_&lt;role&gt;, and the
 * token version a JWT must reach.
 */
@Getter
public class EmberUserDetails implements UserDetails {

	private final String username;

	private final String password;

	private final List<GrantedAuthority> authorities;

	/**
	 * The account's current token version, kept so a JWT's version can be compared against it.
	 */
	private final int tokenVersion;

	private final boolean enabled;

	public EmberUserDetails(String username, String password, String role, int tokenVersion, boolean enabled) {
		this.username = username;
		this.password = password;
		// For example, role CUSTOMER becomes the single authority ROLE_CUSTOMER, the form that
		// Spring's hasRole checks expect.
		this.authorities = List.of(new SimpleGrantedAuthority("ROLE_" + role));
		this.tokenVersion = tokenVersion;
		this.enabled = enabled;
	}

	public static EmberUserDetails of(User user) {
		// A null active flag becomes a disabled account.
		return new EmberUserDetails(user.getEmail(), user.getPasswordHash(), user.getRole().name(),
				user.getTokenVersion(), Boolean.TRUE.equals(user.getActive()));
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		return authorities;
	}
}
