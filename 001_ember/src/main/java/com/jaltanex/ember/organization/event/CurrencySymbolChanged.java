package com.jaltanex.ember.organization.event;

import java.util.UUID;

/**
 * Signals that a tenant's currency symbol changed, so the other branches of the
 * same organization can be brought in line.
 *
 * @param tenantId       the branch whose settings changed (excluded from the fan-out)
 * @param currencySymbol the new display symbol to propagate
 */
public record CurrencySymbolChanged(UUID tenantId, String currencySymbol) {
}
