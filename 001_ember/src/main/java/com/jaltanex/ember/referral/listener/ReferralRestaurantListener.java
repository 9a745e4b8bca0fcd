/*
 * Handles each restaurant-creation event by passing its restaurant id, plan, demo flag, deployment
 * mode and referral code straight to the enrollment service. The bean is not registered while the
 * hub profile is active, so enrollment never runs there.
 */
package com.jaltanex.ember.referral.listener;

import com.jaltanex.ember.platform.event.RestaurantCreatedEvent;
import com.jaltanex.ember.referral.service.ReferralEnrollmentService;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Profile("!hub")
public class ReferralRestaurantListener {

    private final ReferralEnrollmentService enrollmentService;

    @EventListener
    public void onRestaurantCreated(RestaurantCreatedEvent event) {
        enrollmentService.enroll(
            event.restaurantId(), event.plan(), event.demo(), event.deploymentMode(),
            event.referralCode());
    }
}
