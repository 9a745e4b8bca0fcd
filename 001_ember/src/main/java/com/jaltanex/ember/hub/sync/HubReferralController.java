package com.jaltanex.ember.hub.sync;

import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves the last cached referral snapshot, or an empty one when nothing is cached.
 * Mounted only in the Hub profile.
 */
@RestController
@RequestMapping("/admin/referral")
@Profile("hub")
public class HubReferralController {

  private final ReferralCacheStore referralCache;

  public HubReferralController(ReferralCacheStore referralCache) {
    this.referralCache = referralCache;
  }

  /**
   * The snapshot is readable by admins only.
   */
  @PreAuthorize("hasRole('ADMIN')")
  @GetMapping
  public ReferralCacheStore.Cached get() {
    // With nothing cached, the response still has a non-null, empty referrals list, so the view
    // does not need a null check; code and syncedAt are null.
    return referralCache
        .load()
        .orElse(new ReferralCacheStore.Cached(null, List.of(), null));
  }
}
