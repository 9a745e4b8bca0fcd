package com.jaltanex.ember.identity.service;

import com.jaltanex.ember.identity.event.EmailVerificationRequested;
import com.jaltanex.ember.identity.exception.VerifyLinkInvalidException;
import com.jaltanex.ember.identity.model.EmailVerificationToken;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.EmailVerificationTokenRepository;
import com.jaltanex.ember.identity.repository.UserRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Issues and redeems customer email-verification links.
 *
 * <p>Only a {@link PasswordResetService#hash hash} of a single-use token is
 * persisted, the open tokens of an account are invalidated before a new one is
 * minted, and the send is abuse-limited (2-minute cooldown, 5 links per rolling
 * 24 hours). The mail itself is emitted as an {@link EmailVerificationRequested}
 * domain event and delivered by a listener after the transaction commits.
 */
@Service
@RequiredArgsConstructor
public class EmailVerificationService {

	/**
	 * Must match the 15 minutes stated in EmailVerificationEmail.
	 */
	static final Duration TOKEN_TTL = Duration.ofMinutes(15);

	/** Minimum wait between two verification emails for the same account. */
	static final Duration COOLDOWN = Duration.ofMinutes(2);

	/** Maximum verification links sent to one account within a rolling 24 hours. */
	static final int DAILY_CAP = 5;

	private final UserRepository userRepository;

	private final EmailVerificationTokenRepository tokenRepository;

	private final ApplicationEventPublisher events;

	private final ResetLinkBaseResolver linkBaseResolver;

	private final Clock clock;

	/** Sends a verification link to a newly registered (pending) customer. */
	@Transactional
	public void sendLink(User user, String origin) {
		Instant now = clock.instant();
		// Silently skipped within 2 minutes of the last link, so callers cannot probe the limit.
		if (tokenRepository.existsByUserIdAndCreatedAtAfter(user.getId(), now.minus(COOLDOWN))) {
			return;
		}
		// Rolling window: with 5 links since yesterday at this time, a sixth is refused.
		if (tokenRepository.countByUserIdAndCreatedAtAfter(user.getId(), now.minus(Duration.ofDays(1))) >= DAILY_CAP) {
			return;
		}
		// Runs before minting so that at most one open link exists per account.
		tokenRepository.invalidateOpenTokens(user.getId(), now);
		// Only the hash is stored; the raw value leaves only through the event.
		String rawToken = PasswordResetService.newRawToken();

		EmailVerificationToken token = new EmailVerificationToken();
		token.setUserId(user.getId());
		token.setTokenHash(PasswordResetService.hash(rawToken));
		token.setCreatedAt(now);
		token.setExpiresAt(now.plus(TOKEN_TTL));
		tokenRepository.save(token);

		// The resolved origin is captured now, since the listener runs after commit.
		events.publishEvent(new EmailVerificationRequested(
				user.getEmail(), user.getName(), rawToken, linkBaseResolver.resolve(origin)));
	}

	/**
	 * Revokes every open verification link of the customer, then issues one fresh
	 * link, subject to the same cooldown and daily cap.
	 */
	@Transactional
	public void replaceLinks(User user, String origin) {
		// Revokes links even when the cooldown or cap then stops the new send.
		tokenRepository.invalidateOpenTokens(user.getId(), clock.instant());
		sendLink(user, origin);
	}

	/**
	 * Re-sends a verification link for the given email - but only for a known,
	 * eligible, still-pending customer. Unknown or already-verified emails do
	 * nothing.
	 */
	@Transactional
	public void resend(String email, String origin) {
		// Trimmed because the lookup is an exact match; an unknown email does nothing, so
		// responses do not reveal whether it exists.
		userRepository.findByEmail(email.trim())
				.filter(EmailVerificationService::isPendingCustomer)
				.ifPresent(user -> sendLink(user, origin));
	}

	/**
	 * Redeems a raw verification token: flips the account to verified and burns
	 * the token. Throws {@link VerifyLinkInvalidException} for an unknown /
	 * used / expired token or an account that no longer needs verification.
	 */
	@Transactional
	public User verify(String rawToken) {
		// One instant is used for the expiry check and for usedAt.
		Instant now = clock.instant();
		EmailVerificationToken token = tokenRepository
				.findByTokenHash(PasswordResetService.hash(rawToken.trim()))
				.filter(t -> t.getUsedAt() == null && t.getExpiresAt().isAfter(now))
				.orElseThrow(VerifyLinkInvalidException::new);
		// Eligibility is checked again because the account may have changed since the link was
		// sent.
		User user = userRepository.findById(token.getUserId())
				.filter(EmailVerificationService::isPendingCustomer)
				.orElseThrow(VerifyLinkInvalidException::new);
		user.setEmailVerified(true);
		userRepository.save(user);
		// Burning the token in the same transaction makes the link single-use.
		token.setUsedAt(now);
		tokenRepository.save(token);
		return user;
	}

	/** A customer account still waiting on email confirmation. */
	static boolean isPendingCustomer(User user) {
		// A null emailVerified does not count as pending.
		return PasswordResetService.isEligible(user)
				&& Boolean.FALSE.equals(user.getEmailVerified());
	}
}
