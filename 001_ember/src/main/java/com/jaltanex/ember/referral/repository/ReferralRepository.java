/*
 * Spring Data JPA repository for referrals, with lookups by referred restaurant, by the code that
 * was used, and by status.
 */
package com.jaltanex.ember.referral.repository;

import com.jaltanex.ember.referral.model.Referral;
import com.jaltanex.ember.referral.model.ReferralStatus;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ReferralRepository extends JpaRepository<Referral, UUID> {

  /**
   * Returns an Optional, so at most one referral per referred restaurant is expected here.
   */
  Optional<Referral> findByReferredRestaurantId(UUID referredRestaurantId);

  List<Referral> findByCodeOrderByCreatedAtDesc(String code);

  List<Referral> findByCodeIn(Collection<String> codes);

  /**
   * Paged status filter; the admin listing falls back to findAll when no status is given.
   */
  Page<Referral> findByStatus(ReferralStatus status, Pageable pageable);
}
