package com.jaltanex.ember.platform.event;

import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;

import java.util.UUID;

/**
 * Published inside the transaction that created a restaurant.
 *
 * @param referralCode the code the restaurant signed up with, or null
 */
public record RestaurantCreatedEvent(UUID restaurantId, RestaurantPlan plan, boolean demo,
                                     String referralCode, DeploymentMode deploymentMode) {
}
