/*
 * Body naming the branch to switch to; id required.
 */
package com.jaltanex.ember.organization.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

public record SwitchBranchRequest(@NotNull UUID restaurantId) {
}
