/*
 * Event naming the tenant and shift where a cash movement was recorded.
 */
package com.jaltanex.ember.cashregister.event;

import java.util.UUID;

public record CashMovementRecorded(UUID tenantId, Long shiftId) {}
