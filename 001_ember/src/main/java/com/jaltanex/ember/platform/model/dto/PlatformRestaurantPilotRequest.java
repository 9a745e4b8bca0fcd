/*
 * Immutable request body with one primitive boolean, which cannot be null.
 */
package com.jaltanex.ember.platform.model.dto;

public record PlatformRestaurantPilotRequest(boolean pilot) {
}
