/*
 * Resolves the operator, the ambassador and the ambassador's code, mails the code and writes an
 * audit entry. send and recordFailure each run in a new transaction, so they commit or roll back
 * independently of any caller. The listener calls send after commit and calls recordFailure when
 * send throws. A failed send rolls back its own transaction, so only the failure entry from
 * recordFailure is saved.
 */
package com.jaltanex.ember.referral.email;

import com.jaltanex.ember.notification.MailProperties;
import com.jaltanex.ember.notification.MailSender;
import com.jaltanex.ember.platform.model.PlatformAuditLog;
import com.jaltanex.ember.platform.model.PlatformOperator;
import com.jaltanex.ember.platform.repository.PlatformAuditLogRepository;
import com.jaltanex.ember.platform.repository.PlatformOperatorRepository;
import com.jaltanex.ember.referral.exception.ReferralException;
import com.jaltanex.ember.referral.model.Ambassador;
import com.jaltanex.ember.referral.model.ReferralCode;
import com.jaltanex.ember.referral.repository.AmbassadorRepository;
import com.jaltanex.ember.referral.repository.ReferralCodeRepository;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Emails an ambassador their referral code and records it in the audit trail,
 * each in its own transaction.
 */
@Service
@Profile("!hub")
@RequiredArgsConstructor
public class AmbassadorCodeMailer {

  private final AmbassadorRepository ambassadorRepository;
  private final ReferralCodeRepository codeRepository;
  private final PlatformOperatorRepository operatorRepository;
  private final PlatformAuditLogRepository auditLogRepository;
  private final MailSender mailSender;
  private final MailProperties mailProperties;

  /**
   * Sends the ambassador's stored code to their stored email and records it in
   * the audit trail. Throws a typed error when the ambassador has no email or
   * the transport refuses.
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void send(UUID ambassadorId, String operatorEmail) {
    // Resolved first, so an unknown operator email fails with BadCredentialsException before any
    // lookup or send.
    PlatformOperator operator = operator(operatorEmail);
    // A missing ambassador raises a not-found ReferralException, and the listener then records the
    // failure.
    Ambassador ambassador = ambassadorRepository.findById(ambassadorId)
        .orElseThrow(() -> ReferralException.notFound(
            "AMBASSADOR_NOT_FOUND", "Embajador no encontrado"));
    // A null, empty or whitespace-only address is rejected before the code lookup and before any
    // mail is sent.
    if (ambassador.getEmail() == null || ambassador.getEmail().isBlank()) {
      throw ReferralException.badRequest("AMBASSADOR_NO_EMAIL", "El embajador no tiene correo");
    }
    // Looked up before sending, so an ambassador with no code fails without anything being mailed.
    String code = code(ambassadorId);
    try {
      mailSender.send(AmbassadorCodeEmail.build(
          ambassador.getName(), ambassador.getEmail(), code, mailProperties.getPublicAppUrl()));
    } catch (RuntimeException ex) {
      // Any RuntimeException from the transport becomes a BAD_GATEWAY ReferralException carrying
      // the original message; throwing here rolls back this transaction, so no success entry is
      // saved.
      throw new ReferralException(HttpStatus.BAD_GATEWAY, "AMBASSADOR_CODE_EMAIL_FAILED",
          "No se pudo enviar el código: " + ex.getMessage());
    }
    audit(operator, "AMBASSADOR_CODE_EMAILED",
        code + " → " + ambassador.getEmail());
  }

  /** Audits a failed send, in its own transaction. */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void recordFailure(UUID ambassadorId, String operatorEmail, String error) {
    // An unknown operator is skipped without an exception, unlike in send; code() can still throw
    // when no code exists, and the listener catches that.
    operatorRepository.findByEmail(operatorEmail).ifPresent(
        operator -> audit(operator, "AMBASSADOR_CODE_EMAIL_FAILED",
            code(ambassadorId) + ": " + error));
  }

  /**
   * Queries with a one-element list and takes the first result, so if several codes match, the
   * repository's return order decides which one is used.
   */
  private String code(UUID ambassadorId) {
    return codeRepository.findByAmbassadorIdIn(List.of(ambassadorId)).stream()
        .map(ReferralCode::getCode)
        .findFirst()
        .orElseThrow(() -> ReferralException.notFound(
            "AMBASSADOR_CODE_NOT_FOUND", "El embajador no tiene código"));
  }

  /**
   * A missing operator is reported as bad credentials rather than as not found.
   */
  private PlatformOperator operator(String email) {
    return operatorRepository.findByEmail(email)
        .orElseThrow(() -> new BadCredentialsException("Invalid credentials"));
  }

  /**
   * Saves a row with the operator's id and email, the action name, and the value as newValue,
   * inside whichever transaction the caller opened.
   */
  private void audit(PlatformOperator operator, String action, String value) {
    auditLogRepository.save(PlatformAuditLog.builder()
        .operatorId(operator.getId())
        .operatorEmail(operator.getEmail())
        .action(action)
        .newValue(value)
        .build());
  }
}
