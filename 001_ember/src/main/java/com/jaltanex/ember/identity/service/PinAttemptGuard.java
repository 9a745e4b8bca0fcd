package com.jaltanex.ember.identity.service;

import com.jaltanex.ember.identity.exception.PinLockedException;
import com.jaltanex.ember.identity.model.PinAttempt;
import com.jaltanex.ember.identity.repository.PinAttemptRepository;

import java.time.Clock;
import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Locks PIN checks of an account for a while after too many misses in a row. Each record runs in
 * its own transaction, so a failure still counts when the caller's transaction rolls back.
 */
@Component
@RequiredArgsConstructor
public class PinAttemptGuard {

	static final int MAX_FAILURES = 5;

	static final Duration LOCK = Duration.ofMinutes(15);

	private final PinAttemptRepository repository;

	private final Clock clock;

	/**
	 * This runs in its own read-only transaction, so it sees locks committed by earlier failures.
	 */
	@Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
	public void assertNotLocked(String email) {
		// An expired lock is ignored. Its row stays until the next failure or success.
		repository.findById(email)
				.filter(a -> a.getLockedUntil() != null && a.getLockedUntil().isAfter(clock.instant()))
				.ifPresent(a -> {
					throw new PinLockedException();
				});
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void recordFailure(String email) {
		// The first miss for an account creates its row.
		PinAttempt attempt = repository.findById(email).orElseGet(() -> {
			PinAttempt fresh = new PinAttempt();
			fresh.setEmail(email);
			return fresh;
		});
		// With five as the limit, misses one to four only count. The fifth locks for 15 minutes
		// and resets the count to zero.
		attempt.setFailures(attempt.getFailures() + 1);
		// The count restarts with the lock, so each lock takes another full run of misses.
		if (attempt.getFailures() >= MAX_FAILURES) {
			attempt.setFailures(0);
			attempt.setLockedUntil(clock.instant().plus(LOCK));
		}
		repository.save(attempt);
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void recordSuccess(String email) {
		// Deleting the row clears both the count and any lock.
		repository.deleteById(email);
	}
}
