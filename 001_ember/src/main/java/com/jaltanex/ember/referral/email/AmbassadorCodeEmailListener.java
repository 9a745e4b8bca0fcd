/*
 * Sends the code email only after the publishing transaction commits, so a rolled-back transaction
 * sends nothing, and the listener is active outside the hub profile. It delegates to the mailer.
 * On failure it logs a warning and asks the mailer to audit the failure. If that audit also fails,
 * the error is only logged, so no exception escapes the listener.
 */
package com.jaltanex.ember.referral.email;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Sends the code email after the publishing transaction commits. A failed send
 * is logged and audited without affecting the already-committed work.
 */
@Component
@Profile("!hub")
@RequiredArgsConstructor
@Slf4j
public class AmbassadorCodeEmailListener {

  private final AmbassadorCodeMailer mailer;

  @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
  public void onCodeEmailRequested(AmbassadorCodeEmailRequested event) {
    try {
      mailer.send(event.ambassadorId(), event.operatorEmail());
    } catch (RuntimeException ex) {
      log.warn("Ambassador {} code not emailed: {}", event.ambassadorId(), ex.getMessage());
      try {
        // Runs in the mailer's own new transaction, separate from the one in which send failed.
        mailer.recordFailure(event.ambassadorId(), event.operatorEmail(), ex.getMessage());
      } catch (RuntimeException auditEx) {
        log.warn("Ambassador {} email failure not audited: {}", event.ambassadorId(),
            auditEx.getMessage());
      }
    }
  }
}
