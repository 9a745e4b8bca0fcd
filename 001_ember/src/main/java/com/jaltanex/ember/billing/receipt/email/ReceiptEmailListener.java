/*
 * Emails a receipt after the transaction that published a ReceiptEmailRequested event has
 * committed, so the receipt data is visible to the service calls made here. Any runtime failure is
 * logged and then recorded through the service. If that recording also fails it is only logged, so
 * no exception leaves the listener.
 */
package com.jaltanex.ember.billing.receipt.email;

import com.jaltanex.ember.billing.receipt.service.PlatformReceiptService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Emails an issued receipt once the issuing transaction has committed. A mailing failure is logged
 * and audited (see {@link PlatformReceiptService#recordEmailFailure}) but never propagated.
 */
@Slf4j
@Component
@Profile("!hub")
@RequiredArgsConstructor
public class ReceiptEmailListener {

  private final PlatformReceiptService receiptService;

  /**
   * Fires only on commit, so a rolled-back issuing transaction sends nothing.
   */
  @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
  public void onReceiptEmailRequested(ReceiptEmailRequested event) {
    try {
      // issuedBy is resolved first and passed as the sender, so a failure looking it up is handled
      // the same way as a send failure.
      receiptService.email(event.receiptId(), receiptService.issuedBy(event.receiptId()));
    } catch (RuntimeException ex) {
      log.warn("Receipt {} not emailed: {}", event.receiptId(), ex.getMessage());
      try {
        receiptService.recordEmailFailure(event.receiptId(), ex.getMessage());
      } catch (RuntimeException auditEx) {
        log.warn(
            "Receipt {} email failure not audited: {}", event.receiptId(), auditEx.getMessage());
      }
    }
  }
}
