/*
 * Request body naming the plan to assign; Bean Validation rejects it when the plan is null.
 */
package com.jaltanex.ember.platform.model.dto;

import com.jaltanex.ember.restaurant.model.RestaurantPlan;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class PlatformRestaurantPlanUpdateRequest {

    @NotNull(message = "Plan is required")
    private RestaurantPlan plan;
}
