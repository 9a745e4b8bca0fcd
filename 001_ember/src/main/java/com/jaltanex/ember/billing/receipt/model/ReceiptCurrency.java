package com.jaltanex.ember.billing.receipt.model;

/**
 * Moneda del bloque "totales" del recibo.
 */
public enum ReceiptCurrency {
  USD,
  /**
   * For NIO receipts the export also fills the exchange rate and córdoba total.
   */
  NIO
}
