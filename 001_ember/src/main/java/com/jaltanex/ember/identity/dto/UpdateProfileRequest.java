package com.jaltanex.ember.identity.dto;

import com.jaltanex.ember.identity.model.BannerKey;

import jakarta.validation.constraints.NotNull;

/**
 * Request body for changing the authenticated account's profile banner.
 */
public record UpdateProfileRequest(@NotNull BannerKey bannerKey) {
}
