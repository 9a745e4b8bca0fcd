package com.jaltanex.ember.organization.dto;

import com.jaltanex.ember.restaurant.model.RestaurantStatus;

import java.util.UUID;

/** A branch within the caller's organization. */
public record BranchResponse(UUID id, String name, String slug,
                             RestaurantStatus status, boolean locked,
                             boolean principal, boolean current) {
}
