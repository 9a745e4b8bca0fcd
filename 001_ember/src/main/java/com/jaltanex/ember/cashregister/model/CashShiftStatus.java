package com.jaltanex.ember.cashregister.model;

/**
 * Estado del turno diario de caja.
 */
public enum CashShiftStatus {
  /**
   * A shift has only two states; there is no pending state.
   */
  OPEN, CLOSED
}
