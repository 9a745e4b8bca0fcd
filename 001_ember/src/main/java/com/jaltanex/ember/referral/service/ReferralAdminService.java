/*
 * Serves the platform admin side of referrals: a paged listing with an optional status filter, a
 * per-restaurant view, and status changes by an operator. Referral entities are turned into
 * ReferralRow values by ReferralRowMapper in every method. updateStatus checks in order the
 * operator, the referral's existence, the caller's version, the allowed transition and the
 * required note, then stamps the matching timestamp, saves and flushes, and writes an audit entry.
 * A version mismatch rejects an update based on stale data.
 */
package com.jaltanex.ember.referral.service;

import com.jaltanex.ember.platform.model.PlatformAuditLog;
import com.jaltanex.ember.platform.model.PlatformOperator;
import com.jaltanex.ember.platform.repository.PlatformAuditLogRepository;
import com.jaltanex.ember.platform.repository.PlatformOperatorRepository;
import com.jaltanex.ember.referral.dto.ReferralRow;
import com.jaltanex.ember.referral.dto.ReferralStatusUpdateRequest;
import com.jaltanex.ember.referral.dto.RestaurantReferralResponse;
import com.jaltanex.ember.referral.exception.ReferralException;
import com.jaltanex.ember.referral.model.Referral;
import com.jaltanex.ember.referral.model.ReferralCode;
import com.jaltanex.ember.referral.model.ReferralStatus;
import com.jaltanex.ember.referral.repository.ReferralCodeRepository;
import com.jaltanex.ember.referral.repository.ReferralRepository;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ReferralAdminService {

  private final ReferralRepository referralRepository;
  private final ReferralCodeRepository codeRepository;
  private final ReferralRowMapper rowMapper;
  private final PlatformOperatorRepository platformOperatorRepository;
  private final PlatformAuditLogRepository platformAuditLogRepository;

  public ReferralAdminService(
      ReferralRepository referralRepository,
      ReferralCodeRepository codeRepository,
      ReferralRowMapper rowMapper,
      PlatformOperatorRepository platformOperatorRepository,
      PlatformAuditLogRepository platformAuditLogRepository) {
    this.referralRepository = referralRepository;
    this.codeRepository = codeRepository;
    this.rowMapper = rowMapper;
    this.platformOperatorRepository = platformOperatorRepository;
    this.platformAuditLogRepository = platformAuditLogRepository;
  }

  @Transactional(readOnly = true)
  public Page<ReferralRow> list(ReferralStatus status, Pageable pageable) {
    // A null status means no filter, so all referrals are paged.
    Page<Referral> page =
        status == null
            ? referralRepository.findAll(pageable)
            : referralRepository.findByStatus(status, pageable);
    // The page is rebuilt around the mapped rows, keeping the caller's pageable and the database
    // total so page counts stay correct.
    return new PageImpl<>(rowMapper.toRows(page.getContent()), pageable, page.getTotalElements());
  }

  @Transactional(readOnly = true)
  public RestaurantReferralResponse forRestaurant(UUID restaurantId) {
    // The restaurant's own code, or null when it has none.
    String code =
        codeRepository.findByRestaurantId(restaurantId).map(ReferralCode::getCode).orElse(null);
    // The referral in which this restaurant was the one referred, if any.
    ReferralRow referredBy =
        referralRepository
            .findByReferredRestaurantId(restaurantId)
            .map(r -> rowMapper.toRows(List.of(r)).get(0))
            .orElse(null);
    // Referrals made with this restaurant's code, newest first; none are looked up when it has no
    // code.
    List<ReferralRow> referrals =
        code == null
            ? List.of()
            : rowMapper.toRows(referralRepository.findByCodeOrderByCreatedAtDesc(code));
    return new RestaurantReferralResponse(code, referredBy, referrals);
  }

  @Transactional
  public ReferralRow updateStatus(
      UUID id, ReferralStatusUpdateRequest request, String operatorEmail) {
    PlatformOperator operator =
        platformOperatorRepository
            .findByEmail(operatorEmail)
            .orElseThrow(() -> new BadCredentialsException("Invalid credentials"));
    Referral referral =
        referralRepository
            .findById(id)
            .orElseThrow(() -> ReferralException.notFound("REFERRAL_NOT_FOUND", "Referido no encontrado"));

    // The request carries the version the operator last saw; if the stored one differs, someone
    // else changed the referral and the update is refused.
    if (!referral.getVersion().equals(request.version())) {
      throw ReferralException.conflict(
          "REFERRAL_STALE", "Otro operador cambió este referido. Recarga la página.");
    }

    ReferralStatus from = referral.getStatus();
    ReferralStatus to = request.status();
    // Which moves are allowed is decided by ReferralStatus.canMoveTo, checked against the current
    // stored status.
    if (!from.canMoveTo(to)) {
      throw ReferralException.conflict(
          "REFERRAL_BAD_TRANSITION", "No se puede pasar de " + from + " a " + to);
    }

    // A null note becomes empty and surrounding whitespace is trimmed, so a whitespace-only note
    // counts as missing.
    String note = request.note() == null ? "" : request.note().trim();
    // Voiding needs a reason; other statuses accept an empty note.
    if (to == ReferralStatus.VOIDED && note.isEmpty()) {
      throw ReferralException.badRequest("REFERRAL_NOTE_REQUIRED", "Escribe por qué se anula");
    }

    Instant now = Instant.now();
    // Only SECOND_PAYMENT, REWARD_APPLIED and VOIDED get a timestamp; any other target status sets
    // none.
    switch (to) {
      case SECOND_PAYMENT -> referral.setSecondPaymentAt(now);
      case REWARD_APPLIED -> referral.setRewardAppliedAt(now);
      case VOIDED -> referral.setVoidedAt(now);
      default -> {}
    }
    referral.setStatus(to);
    // An empty note leaves the earlier note in place instead of erasing it.
    if (!note.isEmpty()) {
      referral.setNote(note);
    }
    // Flushing writes the change now, so a database error surfaces here, before the audit entry is
    // saved.
    Referral saved = referralRepository.saveAndFlush(referral);

    // The audit entry is tied to the referred restaurant and records the status names before and
    // after.
    platformAuditLogRepository.save(
        PlatformAuditLog.builder()
            .operatorId(operator.getId())
            .operatorEmail(operator.getEmail())
            .restaurantId(saved.getReferredRestaurantId())
            .action("REFERRAL_STATUS_CHANGED")
            .oldValue(from.name())
            .newValue(to.name())
            .build());
    return rowMapper.toRows(List.of(saved)).get(0);
  }
}
