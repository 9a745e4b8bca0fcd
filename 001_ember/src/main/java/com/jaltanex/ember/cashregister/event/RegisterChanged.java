package com.jaltanex.ember.cashregister.event;

import java.util.UUID;

/**
 * Cambio de un registro de caja: qué registro cambió, no solo qué turno, y el tipo de cambio.
 */
public record RegisterChanged(UUID tenantId, Long shiftId, Long registerId, String kind) {}
