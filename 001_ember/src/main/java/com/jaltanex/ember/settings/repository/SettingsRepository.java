/*
 * Finds the settings row of a restaurant; empty when none exists, which SettingService answers
 * with defaults.
 */
package com.jaltanex.ember.settings.repository;

import com.jaltanex.ember.settings.model.RestaurantSettings;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SettingsRepository extends JpaRepository<RestaurantSettings, UUID> {

    Optional<RestaurantSettings> findByRestaurantId(UUID restaurantId);
}
