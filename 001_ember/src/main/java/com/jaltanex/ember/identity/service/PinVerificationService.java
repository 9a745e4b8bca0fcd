package com.jaltanex.ember.identity.service;

import com.jaltanex.ember.identity.exception.InvalidPinException;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Validates an account's password OR its short PIN. The PIN is verified
 * against the stored PIN hash; the password is the fallback. Failed attempts
 * are recorded per account by {@link PinAttemptGuard}; a successful
 * verification is recorded as well.
 */
@Service
@RequiredArgsConstructor
public class PinVerificationService {

	private final UserRepository userRepository;

	private final PasswordEncoder passwordEncoder;

	private final PinAttemptGuard pinAttemptGuard;

	/**
	 * Confirms the credential, updates the account's attempt record, and throws
	 * {@link InvalidPinException} on a miss.
	 */
	public void verify(String email, String secret) {
		// A locked account fails before any lookup or hash check.
		pinAttemptGuard.assertNotLocked(email);
		// An unknown email throws without recording a failure.
		User user = userRepository.findByEmail(email)
				.orElseThrow(InvalidPinException::new);
		if (matches(user, secret)) {
			pinAttemptGuard.recordSuccess(email);
		} else {
			// Every miss, including a blank secret or an inactive account, counts toward the lock.
			pinAttemptGuard.recordFailure(email);
			throw new InvalidPinException();
		}
	}

	/**
	 * A blank secret or an inactive account never matches.
	 */
	private boolean matches(User user, String secret) {
		// An inactive account never matches, and a null active flag counts as inactive.
		if (secret == null || secret.isBlank() || !Boolean.TRUE.equals(user.getActive())) {
			return false;
		}
		// PIN first; without a PIN hash only the password can match.
		boolean pinOk = user.getPinHash() != null && passwordEncoder.matches(secret, user.getPinHash());
		return pinOk || passwordEncoder.matches(secret, user.getPasswordHash());
	}
}
