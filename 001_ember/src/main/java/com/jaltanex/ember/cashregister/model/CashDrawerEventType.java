package com.jaltanex.ember.cashregister.model;

/**
 * Tipo de un evento de cajón: venta en efectivo o apertura manual.
 */
public enum CashDrawerEventType {
  /**
   * MANUAL marks a drawer opening that has no sale behind it.
   */
  CASH_SALE, MANUAL
}
