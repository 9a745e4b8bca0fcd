package com.jaltanex.ember.cashregister.exception;

/**
 * El turno abierto excede su duración.
 */
public class CashShiftOverdueException extends RuntimeException {

  /**
   * The message is passed through unchanged and is the only detail carried.
   */
  public CashShiftOverdueException(String message) {
    super(message);
  }
}
