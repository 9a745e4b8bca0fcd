/*
 * Body naming the source branch for a catalog copy; id required.
 */
package com.jaltanex.ember.organization.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

public record CatalogCopyRequest(@NotNull UUID sourceRestaurantId) {
}
