/*
 * After the changing tenant's transaction commits, copies its new currency symbol into the
 * settings of every other non-deleted restaurant that shares its organization id. Each sibling is
 * handled in its own tenant scope: settings are read through SettingService and written through
 * SettingsRepository. A sibling that already holds the symbol is not saved again. A failure on one
 * sibling is logged, and the loop moves on to the rest.
 */
package com.jaltanex.ember.organization.listener;

import com.jaltanex.ember.config.TenantScope;
import com.jaltanex.ember.organization.event.CurrencySymbolChanged;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantStatus;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;
import com.jaltanex.ember.settings.model.RestaurantSettings;
import com.jaltanex.ember.settings.repository.SettingsRepository;
import com.jaltanex.ember.settings.service.SettingService;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Propagates organization-wide settings from the changed branch to its sibling
 * branches after commit. Currently syncs only the currency symbol.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OrganizationSettingsSync {

    private final RestaurantRepository restaurantRepository;
    private final SettingService settingService;
    private final SettingsRepository settingsRepository;
    private final TenantScope tenantScope;

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onCurrencySymbolChanged(CurrencySymbolChanged event) {
        // Only branches of the origin's own organization are updated; deleted ones are skipped.
        Restaurant origin = restaurantRepository.findById(event.tenantId()).orElse(null);
        // An origin that no longer exists, or that belongs to no organization, has no siblings, so
        // nothing is propagated.
        if (origin == null || origin.getOrganizationId() == null) return;

        for (Restaurant branch : restaurantRepository.findByOrganizationIdOrderByCreatedAtAsc(
                origin.getOrganizationId())) {
            if (branch.getId().equals(origin.getId())
                    || branch.getStatus() == RestaurantStatus.DELETED) continue;
            try {
                // Reading and saving happen with the sibling as the active tenant, with one scope
                // call per sibling.
                tenantScope.call(branch.getId(), () -> {
                    RestaurantSettings settings = settingService.getSettings(branch.getId());
                    // Objects.equals tolerates a null current or new symbol. For example, a
                    // sibling already showing the new symbol returns null here and skips the save.
                    if (Objects.equals(settings.getPayload().getBilling().getCurrencySymbol(),
                            event.currencySymbol())) {
                        return null;
                    }
                    settings.getPayload().getBilling().setCurrencySymbol(event.currencySymbol());
                    return settingsRepository.save(settings);
                });
            } catch (RuntimeException e) {
                // One failing sibling must not block the others.
                log.error("Currency symbol sync failed for branch {}", branch.getId(), e);
            }
        }
    }
}
