package com.jaltanex.ember.identity.repository;

import com.jaltanex.ember.identity.model.EmailVerificationToken;

import jakarta.persistence.LockModeType;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface EmailVerificationTokenRepository extends JpaRepository<EmailVerificationToken, UUID> {

	/**
	 * The row lock makes two concurrent redemptions of one link serialize, so the second sees
	 * usedAt already set.
	 */
	@Lock(LockModeType.PESSIMISTIC_WRITE)
	Optional<EmailVerificationToken> findByTokenHash(String tokenHash);

	/** Whether a token was issued for this customer after the given instant (cooldown check). */
	boolean existsByUserIdAndCreatedAtAfter(String userId, Instant since);

	/** Count of tokens issued for this customer after the given instant (daily cap). */
	long countByUserIdAndCreatedAtAfter(String userId, Instant since);

	/** Marks every still-open token of this customer as used so older links stop working. */
	@Modifying
	@Query("update EmailVerificationToken t set t.usedAt = :now where t.userId = :userId and t.usedAt is null")
	int invalidateOpenTokens(@Param("userId") String userId, @Param("now") Instant now);
}
