package com.jaltanex.ember.identity.model;

/**
 * The profile-banner presets an account can pick.
 */
public enum BannerKey {
	EMBER,
	SUNSET,
	FOREST,
	OCEAN
}
