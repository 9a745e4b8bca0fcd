/*
 * Reads a tenant's RestaurantSettings through SettingsRepository inside a read-only transaction.
 */
package com.jaltanex.ember.settings.service;

import com.jaltanex.ember.settings.model.RestaurantSettings;
import com.jaltanex.ember.settings.repository.SettingsRepository;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class SettingService {

    private final SettingsRepository settingsRepository;

    /**
     * The tenant's settings row; a tenant without one gets default settings, not yet saved.
     */
    @Transactional(readOnly = true)
    public RestaurantSettings getSettings(UUID tenantId) {
        // orElseGet builds the default only when no row exists. That default has no id and is not
        // saved here, so a caller that wants it stored must save it.
        return settingsRepository.findByRestaurantId(tenantId).orElseGet(() -> {
            RestaurantSettings settings = new RestaurantSettings();
            settings.setRestaurantId(tenantId);
            return settings;
        });
    }
}
