/*
 * Checks sign-in credentials against the user table or the operator table and answers each success
 * with a JWT. User tokens come from the shared issue step, which stamps the account's token
 * version, so raising that version revokes older tokens. switchBranch is the only method here that
 * writes.
 */
package com.jaltanex.ember.identity.service;

import com.jaltanex.ember.config.JwtService;
import com.jaltanex.ember.identity.exception.EmailNotVerifiedException;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.model.dto.AuthResponse;
import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.organization.service.BranchAccess;
import com.jaltanex.ember.platform.model.PlatformOperator;
import com.jaltanex.ember.platform.repository.PlatformOperatorRepository;
import com.jaltanex.ember.restaurant.model.Restaurant;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sign-in of staff, customers and platform operators, and the admin's branch switch; each answers
 * a fresh JWT.
 */
@Service
@RequiredArgsConstructor
public class AuthService {

	private final UserRepository userRepository;

	private final PlatformOperatorRepository operatorRepository;

	private final PasswordEncoder passwordEncoder;

	private final BranchAccess branchAccess;

	private final JwtService jwtService;

	/** Unknown e-mail, wrong password and inactive account all give the same refusal. */
	@Transactional(readOnly = true)
	public AuthResponse login(String email, String password) {
		// The filters run in order, so the password is compared only for an active account. Every
		// failure becomes the same BadCredentialsException. Only the e-mail is trimmed; the
		// password is used exactly as given.
		User user = userRepository.findByEmail(email.trim())
				.filter(u -> Boolean.TRUE.equals(u.getActive()))
				.filter(u -> passwordEncoder.matches(password, u.getPasswordHash()))
				.orElseThrow(() -> new BadCredentialsException("Invalid credentials"));
		// Only customers are held back, and only when the flag is exactly FALSE; a null flag lets
		// them in.
		if (user.getRole() == Role.CUSTOMER && Boolean.FALSE.equals(user.getEmailVerified())) {
			throw new EmailNotVerifiedException();
		}
		// Accounts with a home restaurant get their tenant from the branch-access service; all
		// other accounts get a token with no tenant.
		UUID tenantId = user.getRestaurantId() == null ? null : branchAccess.loginTenant(user);
		return issue(user, tenantId);
	}

	@Transactional(readOnly = true)
	public AuthResponse loginOperator(String email, String password) {
		PlatformOperator operator = operatorRepository.findByEmail(email.trim())
				.filter(o -> passwordEncoder.matches(password, o.getPasswordHash()))
				.orElseThrow(() -> new BadCredentialsException("Invalid credentials"));
		// Operator tokens carry no tenant, version 0 and a last flag of true, unlike user tokens;
		// the name in the answer is null.
		return new AuthResponse(jwtService.issue(operator.getEmail(), null, 0, true),
				operator.getEmail(), null, operator.getRole().name(), null);
	}

	/** Moves the admin to another branch of the organization and remembers it for the next sign-in. */
	@Transactional
	public AuthResponse switchBranch(String email, UUID restaurantId) {
		// The e-mail is used as given, without trimming.
		User user = userRepository.findByEmail(email)
				.orElseThrow(() -> new AccessDeniedException("Unknown user"));
		// The branch-access service decides whether the target branch is allowed. The chosen
		// branch is stored before the new token is issued.
		Restaurant target = branchAccess.requireSwitchable(user, restaurantId);
		user.setLastBranchId(target.getId());
		userRepository.save(user);
		return issue(user, target.getId());
	}

	private AuthResponse issue(User user, UUID tenantId) {
		// The stored token version ties this JWT to the account's current version. The last
		// argument is false here and true for operators.
		String token = jwtService.issue(user.getEmail(), tenantId, user.getTokenVersion(), false);
		return new AuthResponse(token, user.getEmail(), user.getName(), user.getRole().name(), tenantId);
	}
}
