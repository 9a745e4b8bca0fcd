/*
 * Lets platform operators list, create, activate or deactivate, and change the email of referral
 * ambassadors, keeping each ambassador's referral code and an audit trail in step. Each mutating
 * method first resolves the operator by email, which fails before anything is written, then
 * changes the ambassador and saves an audit entry in the same transaction. Responses come from
 * toResponses, which batch-loads the codes and their referrals for a list of ambassadors and hands
 * each ambassador to toResponse for per-status counting. Creating an ambassador also creates its
 * code and requests an email only when an email was given.
 */
package com.jaltanex.ember.referral.service;

import com.jaltanex.ember.platform.model.PlatformAuditLog;
import com.jaltanex.ember.platform.model.PlatformOperator;
import com.jaltanex.ember.platform.repository.PlatformAuditLogRepository;
import com.jaltanex.ember.platform.repository.PlatformOperatorRepository;
import com.jaltanex.ember.referral.dto.AmbassadorCreateRequest;
import com.jaltanex.ember.referral.dto.AmbassadorResponse;
import com.jaltanex.ember.referral.email.AmbassadorCodeEmailRequested;
import com.jaltanex.ember.referral.exception.ReferralException;
import com.jaltanex.ember.referral.model.Ambassador;
import com.jaltanex.ember.referral.model.Referral;
import com.jaltanex.ember.referral.model.ReferralCode;
import com.jaltanex.ember.referral.model.ReferralOwnerType;
import com.jaltanex.ember.referral.model.ReferralStatus;
import com.jaltanex.ember.referral.repository.AmbassadorRepository;
import com.jaltanex.ember.referral.repository.ReferralCodeRepository;
import com.jaltanex.ember.referral.repository.ReferralRepository;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AmbassadorService {

  private final AmbassadorRepository ambassadorRepository;
  private final ReferralCodeRepository codeRepository;
  private final ReferralRepository referralRepository;
  private final ReferralCodeGenerator generator;
  private final PlatformOperatorRepository platformOperatorRepository;
  private final PlatformAuditLogRepository platformAuditLogRepository;
  private final ApplicationEventPublisher eventPublisher;

  public AmbassadorService(
      AmbassadorRepository ambassadorRepository,
      ReferralCodeRepository codeRepository,
      ReferralRepository referralRepository,
      ReferralCodeGenerator generator,
      PlatformOperatorRepository platformOperatorRepository,
      PlatformAuditLogRepository platformAuditLogRepository,
      ApplicationEventPublisher eventPublisher) {
    this.ambassadorRepository = ambassadorRepository;
    this.codeRepository = codeRepository;
    this.referralRepository = referralRepository;
    this.generator = generator;
    this.platformOperatorRepository = platformOperatorRepository;
    this.platformAuditLogRepository = platformAuditLogRepository;
    this.eventPublisher = eventPublisher;
  }

  @Transactional(readOnly = true)
  public List<AmbassadorResponse> list() {
    // Three queries in all, whatever the number of ambassadors: ambassadors, their codes, then
    // referrals for those codes.
    return toResponses(ambassadorRepository.findAllByOrderByCreatedAtDesc());
  }

  @Transactional
  public AmbassadorResponse create(AmbassadorCreateRequest request, String operatorEmail) {
    PlatformOperator operator = operator(operatorEmail);

    // Whitespace is dropped and letters are upper-cased, so " ab c12 " becomes "ABC12"; a null or
    // blank code means one is generated.
    String code = ReferralCodeGenerator.normalize(request.code());
    if (code == null) {
      // Generated codes are six characters from the generator's alphabet, so they fit FORMAT and
      // skip the checks below.
      code = generator.newCode();
    } else {
      // After normalizing, "ab" becomes "AB", which is too short for the 4 to 12 rule and is
      // rejected here.
      if (!ReferralCodeGenerator.FORMAT.matcher(code).matches()) {
        throw ReferralException.badRequest(
            "REFERRAL_CODE_INVALID_FORMAT",
            "El código debe tener de 4 a 12 letras o números");
      }
      // The code is the primary key of ReferralCode, so a taken code is reported as a conflict
      // here.
      if (codeRepository.existsById(code)) {
        throw ReferralException.conflict("REFERRAL_CODE_TAKEN", "El código " + code + " ya está en uso");
      }
    }

    String phone =
        request.phone() == null || request.phone().isBlank() ? null : request.phone().trim();
    // The ambassador is saved first because its generated id is needed as the owner of the code
    // row.
    Ambassador saved =
        ambassadorRepository.save(
            Ambassador.builder()
                .name(request.name().trim())
                .phone(phone)
                .email(blankToNull(request.email()))
                .active(true)
                .build());
    codeRepository.save(
        ReferralCode.builder()
            .code(code)
            .ownerType(ReferralOwnerType.AMBASSADOR)
            .ambassadorId(saved.getId())
            .build());

    // The old value is null for a creation; the new value is the code, not the ambassador id.
    audit(operator, "AMBASSADOR_CREATED", null, code);
    // Only ambassadors with an email get their code sent.
    if (saved.getEmail() != null) {
      eventPublisher.publishEvent(
          new AmbassadorCodeEmailRequested(saved.getId(), operator.getEmail()));
    }
    // A new code has no referrals yet, so an empty list is passed and every status count comes out
    // zero.
    return toResponse(saved, code, List.of());
  }

  @Transactional
  public AmbassadorResponse setActive(UUID id, boolean active, String operatorEmail) {
    PlatformOperator operator = operator(operatorEmail);
    Ambassador ambassador =
        ambassadorRepository
            .findById(id)
            .orElseThrow(() -> ReferralException.notFound("AMBASSADOR_NOT_FOUND", "Embajador no encontrado"));

    // The previous flag is captured before the setter so the audit records the true old value,
    // even when it equals the new one.
    boolean before = ambassador.isActive();
    ambassador.setActive(active);
    Ambassador saved = ambassadorRepository.save(ambassador);
    audit(operator, "AMBASSADOR_ACTIVE_CHANGED", String.valueOf(before), String.valueOf(active));
    // Goes through toResponses rather than toResponse so the existing code and referral counts are
    // loaded.
    return toResponses(List.of(saved)).get(0);
  }

  @Transactional
  public AmbassadorResponse updateEmail(UUID id, String email, String operatorEmail) {
    PlatformOperator operator = operator(operatorEmail);
    Ambassador ambassador =
        ambassadorRepository
            .findById(id)
            .orElseThrow(() -> ReferralException.notFound("AMBASSADOR_NOT_FOUND", "Embajador no encontrado"));

    String before = ambassador.getEmail();
    // A null or blank email clears the stored email; otherwise it is trimmed.
    ambassador.setEmail(blankToNull(email));
    Ambassador saved = ambassadorRepository.save(ambassador);
    audit(operator, "AMBASSADOR_EMAIL_CHANGED", before, saved.getEmail());
    return toResponses(List.of(saved)).get(0);
  }

  private static String blankToNull(String value) {
    return value == null || value.isBlank() ? null : value.trim();
  }

  private List<AmbassadorResponse> toResponses(List<Ambassador> ambassadors) {
    // Collectors.toMap throws if two codes carry the same ambassador id, so this relies on one
    // code per ambassador.
    Map<UUID, String> codeByAmbassador =
        codeRepository.findByAmbassadorIdIn(ambassadors.stream().map(Ambassador::getId).toList()).stream()
            .collect(Collectors.toMap(ReferralCode::getAmbassadorId, ReferralCode::getCode));
    // Referrals are grouped by code so each ambassador's list is a map lookup, not a further
    // query.
    Map<String, List<Referral>> byCode =
        referralRepository.findByCodeIn(codeByAmbassador.values()).stream()
            .collect(Collectors.groupingBy(Referral::getCode));
    return ambassadors.stream()
        .map(
            a -> {
              // An ambassador with no code row gets a null code and an empty referral list.
              String code = codeByAmbassador.get(a.getId());
              return toResponse(
                  a, code, code == null ? List.of() : byCode.getOrDefault(code, List.of()));
            })
        .toList();
  }

  private AmbassadorResponse toResponse(Ambassador a, String code, List<Referral> referrals) {
    // Every status starts at zero so the response has a key for each one; for referrals PENDING,
    // PENDING and VOIDED the result is PENDING 2, VOIDED 1 and 0 for the rest.
    Map<ReferralStatus, Long> counts = new EnumMap<>(ReferralStatus.class);
    for (ReferralStatus s : ReferralStatus.values()) {
      counts.put(s, 0L);
    }
    referrals.forEach(r -> counts.merge(r.getStatus(), 1L, Long::sum));
    return new AmbassadorResponse(
        a.getId(),
        a.getName(),
        a.getPhone(),
        a.getEmail(),
        a.isActive(),
        code,
        a.getCreatedAt(),
        counts);
  }

  /**
   * An unknown operator email raises BadCredentialsException, stopping the caller before any
   * change is made.
   */
  private PlatformOperator operator(String email) {
    return platformOperatorRepository
        .findByEmail(email)
        .orElseThrow(() -> new BadCredentialsException("Invalid credentials"));
  }

  /**
   * Ambassador audit entries carry no restaurant id; only the operator, action and old and new
   * values.
   */
  private void audit(
      PlatformOperator operator, String action, String oldValue, String newValue) {
    platformAuditLogRepository.save(
        PlatformAuditLog.builder()
            .operatorId(operator.getId())
            .operatorEmail(operator.getEmail())
            .action(action)
            .oldValue(oldValue)
            .newValue(newValue)
            .build());
  }
}
