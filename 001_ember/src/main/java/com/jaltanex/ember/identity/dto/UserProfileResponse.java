package com.jaltanex.ember.identity.dto;

import com.jaltanex.ember.identity.model.BannerKey;

/**
 * The display fields of the signed-in account.
 */
public record UserProfileResponse(String name, String email, BannerKey bannerKey) {
}
