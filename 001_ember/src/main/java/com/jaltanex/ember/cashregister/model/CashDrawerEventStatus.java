package com.jaltanex.ember.cashregister.model;

/** Estado del acuse de un evento de cajón. */
public enum CashDrawerEventStatus {
  /**
   * PENDING until the participant acknowledges the cash, then RECEIVED.
   */
  PENDING, RECEIVED
}
