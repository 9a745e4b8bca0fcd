/*
 * Request body for switching a restaurant's deployment mode, with the slug repeated as
 * confirmation.
 */
package com.jaltanex.ember.platform.model.dto;

import com.jaltanex.ember.restaurant.model.DeploymentMode;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class PlatformRestaurantModeUpdateRequest {

    @NotNull(message = "Mode is required")
    private DeploymentMode mode;

    /**
     * Validation only checks that it is non-blank; nothing here compares it with a slug.
     */
    @NotBlank(message = "Slug confirmation is required")
    private String confirmSlug;
}
