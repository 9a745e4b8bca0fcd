/*
 * Builds a flat summary of a restaurant, copying fields from the entity and deriving a hub status
 * from an optional activation's last heartbeat measured against the current time.
 */
package com.jaltanex.ember.platform.model.dto;

import com.jaltanex.ember.licensing.model.HubActivation;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.restaurant.model.RestaurantStatus;

import java.time.Instant;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PlatformRestaurantSummaryResponse {
    private UUID id;
    private String name;
    private String slug;
    private RestaurantPlan plan;
    private RestaurantStatus status;
    private DeploymentMode deploymentMode;
    private Instant createdAt;
    private HubStatus hubStatus;
    private String organizationName;
    private boolean branchLocked;

    public static PlatformRestaurantSummaryResponse from(Restaurant restaurant) {
        // Passes no activation, so HubStatus.from receives a null heartbeat.
        return from(restaurant, null);
    }

    public static PlatformRestaurantSummaryResponse from(Restaurant restaurant, HubActivation activation) {
        // A missing activation and an activation without a heartbeat both give a null timestamp.
        Instant lastBeat = activation == null ? null : activation.getLastHeartbeatAt();
        return PlatformRestaurantSummaryResponse.builder()
                .id(restaurant.getId())
                .name(restaurant.getName())
                .slug(restaurant.getSlug())
                .plan(restaurant.getPlan())
                .status(restaurant.getStatus())
                .deploymentMode(restaurant.getDeploymentMode())
                .createdAt(restaurant.getCreatedAt())
                .hubStatus(HubStatus.from(lastBeat, Instant.now()))
                .branchLocked(restaurant.isBranchLocked())
                .build();
    }
}
