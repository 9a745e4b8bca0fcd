/*
 * Event naming the tenant and id of a prolonged cash shift.
 */
package com.jaltanex.ember.cashregister.event;

import java.util.UUID;

public record CashShiftProlonged(UUID tenantId, Long shiftId) {}
