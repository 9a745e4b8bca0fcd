package com.jaltanex.ember.organization.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltanex.ember.config.TenantScope;
import com.jaltanex.ember.settings.model.RestaurantSettings;
import com.jaltanex.ember.settings.model.SettingsPayload;
import com.jaltanex.ember.settings.repository.SettingsRepository;
import com.jaltanex.ember.settings.service.SettingService;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Copies the settings payload from the principal branch into a newly created
 * sibling branch. The sibling gets its own independent settings row.
 *
 * <p>The copy is a deep clone (Jackson round-trip, never shared references) and
 * resets the branch-specific parts before saving:
 * <ul>
 *   <li>{@code branding.businessName} is cleared.</li>
 *   <li>{@code fiscal} is replaced by empty fiscal settings.</li>
 * </ul>
 */
@Component
@RequiredArgsConstructor
public class BranchSettingsCopier {

    private final TenantScope tenantScope;
    private final SettingService settingService;
    private final SettingsRepository settingsRepository;
    private final ObjectMapper objectMapper;

    /**
     * @param principalId the tenant the new branch is copied from
     * @param branchId    the freshly provisioned sibling branch
     */
    public void copy(UUID principalId, UUID branchId) {
        // Read in the principal's scope, because the settings service resolves data for the
        // current tenant.
        SettingsPayload source = tenantScope.call(principalId,
                () -> settingService.getSettings(principalId).getPayload());

        // Deep clone so the two rows share no nested mutable objects.
        SettingsPayload copy = objectMapper.convertValue(source, SettingsPayload.class);
        // Reset on the clone only; the principal's payload is not modified.
        copy.getBranding().setBusinessName(null);
        copy.setFiscal(new SettingsPayload.FiscalSettings());

        tenantScope.call(branchId, () -> {
            // Reuses an existing row for the branch so a second copy overwrites instead of adding
            // a duplicate.
            RestaurantSettings settings = settingsRepository.findByRestaurantId(branchId)
                    .orElseGet(RestaurantSettings::new);
            settings.setRestaurantId(branchId);
            settings.setPayload(copy);
            return settingsRepository.save(settings);
        });
    }
}
