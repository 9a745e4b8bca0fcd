/*
 * Looks up the tenant's Restaurant and refuses a feature with AccessDeniedException when the
 * feature's minimum plan ranks above the tenant's plan. The rank is the enum declaration order,
 * read through compareTo. An unknown tenant fails with ResourceNotFoundException before any plan
 * check.
 */
package com.jaltanex.ember.restaurant.service;

import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

/**
 * Refuses a feature to a tenant whose plan ranks below the feature's minimum plan.
 */
@Service
@RequiredArgsConstructor
public class PlanGateService {

    private final RestaurantRepository restaurantRepository;

    public void requirePlanAtLeast(UUID tenantId, RestaurantPlan min, String feature) {
        Restaurant restaurant = restaurantRepository.findById(tenantId)
                .orElseThrow(() -> new ResourceNotFoundException("Restaurant not found: " + tenantId));
        // A null plan is refused for any minimum. For example, PRO against ENTERPRISE gives
        // compareTo -1 and is refused, while PRO against PRO gives 0 and passes.
        if (restaurant.getPlan() == null || restaurant.getPlan().compareTo(min) < 0) {
            throw new AccessDeniedException("The " + feature + " feature requires the " + min + " plan or higher");
        }
    }
}
