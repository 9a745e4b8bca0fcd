/*
 * A Spring Data repository for PIN-failure rows, keyed by the account's e-mail.
 */
package com.jaltanex.ember.identity.repository;

import com.jaltanex.ember.identity.model.PinAttempt;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PinAttemptRepository extends JpaRepository<PinAttempt, String> {
}
