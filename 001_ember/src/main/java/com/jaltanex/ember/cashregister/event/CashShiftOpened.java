/*
 * Event naming the tenant and id of an opened cash shift.
 */
package com.jaltanex.ember.cashregister.event;

import java.util.UUID;

public record CashShiftOpened(UUID tenantId, Long shiftId) {}
