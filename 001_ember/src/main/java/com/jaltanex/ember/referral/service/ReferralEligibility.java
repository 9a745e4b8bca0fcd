package com.jaltanex.ember.referral.service;

import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;

/**
 * The one rule for who takes part in the referral program.
 * FREE and demo accounts neither refer others nor are they referred.
 */
public final class ReferralEligibility {

  private ReferralEligibility() {}

  /**
   * Demo accounts never take part. At a hub the plan is not checked; otherwise
   * any plan other than FREE takes part.
   */
  public static boolean takesPart(RestaurantPlan plan, boolean demo, DeploymentMode mode) {
    // Demo is checked first, so a demo account at a hub still does not take part.
    if (demo) {
      return false;
    }
    // For example, a FREE restaurant at a hub takes part, and a FREE one elsewhere does not.
    return mode == DeploymentMode.HUB || plan != RestaurantPlan.FREE;
  }

  public static boolean takesPart(Restaurant restaurant) {
    return takesPart(
        restaurant.getPlan(), restaurant.isDemo(), restaurant.getDeploymentMode());
  }
}
