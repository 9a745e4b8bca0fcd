package com.jaltanex.ember.referral.service;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * On boot, gives a referral code to every restaurant that has none; a no-op
 * once every restaurant has a code.
 *
 * <p>Not loaded under the hub profile.
 */
@Component
@Profile("!hub")
@RequiredArgsConstructor
public class ReferralCodeBackfill implements ApplicationRunner {

  /**
   * Runs once per startup; the work is idempotent so repeated boots add nothing.
   */
  private static final Logger log = LoggerFactory.getLogger(ReferralCodeBackfill.class);

  private final ReferralEnrollmentService enrollmentService;

  @Override
  public void run(ApplicationArguments args) {
    try {
      // Logs only when codes were actually created, so a normal boot stays quiet.
      int created = enrollmentService.backfillRestaurantCodes();
      if (created > 0) {
        log.info("Referral codes assigned to {} existing restaurants", created);
      }
    } catch (RuntimeException e) {
      // A failure is only logged and does not stop startup.
      log.warn("Referral code backfill failed: {}", e.getMessage());
    }
  }
}
