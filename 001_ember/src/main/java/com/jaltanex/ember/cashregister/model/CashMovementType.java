package com.jaltanex.ember.cashregister.model;

/** Entrada o salida de efectivo durante la sesión. */
public enum CashMovementType {
  /**
   * Direction of the movement; amounts themselves stay positive.
   */
  CASH_IN, CASH_OUT
}
