package com.jaltanex.ember.cashregister.model;

/**
 * Ciclo de vida del registro de caja.
 */
public enum RegisterSessionStatus {
  /** Preparada, aún sin abrir. */
  PREPARED,
  /** Abierta y en operación. */
  OPEN,
  /** Cerrada. */
  CLOSED,
  /** Cancelada. */
  CANCELLED
}
