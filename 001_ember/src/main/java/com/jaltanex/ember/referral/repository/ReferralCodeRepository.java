/*
 * Spring Data JPA repository for referral codes, keyed by the code string itself, with lookups by
 * owning restaurant.
 */
package com.jaltanex.ember.referral.repository;

import com.jaltanex.ember.referral.model.ReferralCode;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReferralCodeRepository extends JpaRepository<ReferralCode, String> {

  Optional<ReferralCode> findByRestaurantId(UUID restaurantId);

  boolean existsByRestaurantId(UUID restaurantId);

  /**
   * Loads the codes for a whole batch of ambassadors in one query, so callers need not query once
   * per ambassador.
   */
  List<ReferralCode> findByAmbassadorIdIn(Collection<UUID> ambassadorIds);
}
