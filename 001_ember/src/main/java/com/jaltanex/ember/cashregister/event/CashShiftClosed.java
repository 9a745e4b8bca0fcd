/*
 * Event naming the tenant and id of a closed cash shift.
 */
package com.jaltanex.ember.cashregister.event;

import java.util.UUID;

public record CashShiftClosed(UUID tenantId, Long shiftId) {}
