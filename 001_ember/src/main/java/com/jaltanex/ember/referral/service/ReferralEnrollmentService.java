/*
 * Handles the registration side of the referral program: it validates a code given at sign-up,
 * records a PENDING referral for it, and gives the new restaurant its own generated code. enroll
 * runs both steps in one transaction, with the referral check first. recordReferral checks, in
 * order, the code's format, the new restaurant's eligibility, that the code exists, that it is not
 * the restaurant's own, and that its owner still takes part. backfillRestaurantCodes reuses the
 * same code builder for restaurants that lack a code.
 */
package com.jaltanex.ember.referral.service;

import com.jaltanex.ember.referral.exception.ReferralException;
import com.jaltanex.ember.referral.model.Ambassador;
import com.jaltanex.ember.referral.model.Referral;
import com.jaltanex.ember.referral.model.ReferralCode;
import com.jaltanex.ember.referral.model.ReferralOwnerType;
import com.jaltanex.ember.referral.model.ReferralStatus;
import com.jaltanex.ember.referral.repository.AmbassadorRepository;
import com.jaltanex.ember.referral.repository.ReferralCodeRepository;
import com.jaltanex.ember.referral.repository.ReferralRepository;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registration-side part of the referral program: gives restaurants their own
 * code and records referrals made with a code.
 *
 * <p>Not loaded under the hub profile.
 */
@Service
@Profile("!hub")
@RequiredArgsConstructor
public class ReferralEnrollmentService {

  private final ReferralCodeRepository codeRepository;
  private final ReferralRepository referralRepository;
  private final AmbassadorRepository ambassadorRepository;
  private final ReferralCodeGenerator generator;
  private final RestaurantRepository restaurantRepository;

  /**
   * Records the referral when the registrant gave a code, then assigns the
   * restaurant its own code. Throws {@link ReferralException} for an invalid,
   * unknown, self-owned or ineligible code.
   */
  @Transactional
  public void enroll(
      UUID restaurantId,
      RestaurantPlan plan,
      boolean demo,
      DeploymentMode mode,
      String rawCode) {
    // A null or blank code normalizes to null, meaning the registrant gave no code and no referral
    // is recorded.
    String code = ReferralCodeGenerator.normalize(rawCode);
    if (code != null) {
      // ReferralException is unchecked, as the throw inside the lambda below requires, so a
      // rejected code rolls back the transaction and no own code is saved either.
      recordReferral(restaurantId, plan, demo, mode, code);
    }
    // The own code is saved after the referral check, so a new restaurant never owns the code it
    // is checking against.
    codeRepository.save(restaurantCode(restaurantId));
  }

  /**
   * Gives a code to every restaurant that has none. Idempotent; returns the
   * number created.
   */
  @Transactional
  public int backfillRestaurantCodes() {
    int created = 0;
    // Every restaurant is loaded and checked with one existence query each; those that already
    // have a code are skipped.
    for (Restaurant restaurant : restaurantRepository.findAll()) {
      if (!codeRepository.existsByRestaurantId(restaurant.getId())) {
        codeRepository.save(restaurantCode(restaurant.getId()));
        created++;
      }
    }
    return created;
  }

  private ReferralCode restaurantCode(UUID restaurantId) {
    // generator.newCode retries random codes and throws IllegalStateException if every attempt
    // collides.
    return ReferralCode.builder()
        .code(generator.newCode())
        .ownerType(ReferralOwnerType.RESTAURANT)
        .restaurantId(restaurantId)
        .build();
  }

  private void recordReferral(
      UUID restaurantId, RestaurantPlan plan, boolean demo, DeploymentMode mode, String code) {
    // The format check comes first, so a malformed code is rejected before any database lookup.
    if (!ReferralCodeGenerator.FORMAT.matcher(code).matches()) {
      throw ReferralException.badRequest(
          "REFERRAL_CODE_INVALID_FORMAT", "El código de referido debe tener de 4 a 12 letras o números");
    }
    // Applies to the restaurant being registered: FREE or demo accounts outside a hub cannot be
    // referred.
    if (!ReferralEligibility.takesPart(plan, demo, mode)) {
      throw ReferralException.badRequest(
          "REFERRAL_PLAN_NOT_ELIGIBLE", "El plan Free y las cuentas Demo no cuentan como referidos");
    }

    ReferralCode owner =
        codeRepository
            .findById(code)
            .orElseThrow(
                () ->
                    ReferralException.badRequest(
                        "REFERRAL_CODE_NOT_FOUND", "No existe ningún código de referido " + code));

    // Only restaurant-owned codes can be self-referrals; ambassador codes have no restaurant id.
    if (owner.getOwnerType() == ReferralOwnerType.RESTAURANT
        && restaurantId.equals(owner.getRestaurantId())) {
      throw ReferralException.badRequest("REFERRAL_SELF", "Un restaurante no puede referirse a sí mismo");
    }

    // The referring restaurant must still take part: not FREE and not a demo.
    if (owner.getOwnerType() == ReferralOwnerType.RESTAURANT) {
      // Only a referrer that is found and fails eligibility blocks the referral; if the owning
      // restaurant is not found, the referral is still recorded.
      restaurantRepository
          .findById(owner.getRestaurantId())
          .filter(referrer -> !ReferralEligibility.takesPart(referrer))
          .ifPresent(
              referrer -> {
                throw ReferralException.badRequest(
                    "REFERRAL_REFERRER_NOT_ELIGIBLE",
                    "El restaurante dueño de este código es Free o Demo, que no participan del programa");
              });
    }

    if (owner.getOwnerType() == ReferralOwnerType.AMBASSADOR) {
      // A missing ambassador row counts as inactive, so its code is rejected.
      boolean active =
          ambassadorRepository
              .findById(owner.getAmbassadorId())
              .map(Ambassador::isActive)
              .orElse(false);
      if (!active) {
        throw ReferralException.badRequest(
            "REFERRAL_AMBASSADOR_INACTIVE", "El embajador de este código está desactivado");
      }
    }

    // A new referral always starts as PENDING; later statuses and their timestamps are set by
    // ReferralAdminService.updateStatus.
    referralRepository.save(
        Referral.builder()
            .referredRestaurantId(restaurantId)
            .code(code)
            .status(ReferralStatus.PENDING)
            .build());
  }
}
