package com.jaltanex.ember.cashregister.model;

/** Sentido de una transferencia de efectivo respecto del registro. */
public enum TransferDirection {
  /** Sale del registro. */
  FROM_REGISTER,
  /** Entra al registro. */
  TO_REGISTER
}
