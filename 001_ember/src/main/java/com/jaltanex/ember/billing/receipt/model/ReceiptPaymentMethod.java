package com.jaltanex.ember.billing.receipt.model;

/**
 * Método de pago registrado en el recibo.
 */
public enum ReceiptPaymentMethod {
  BANK_TRANSFER,
  /**
   * The export shows these through ReceiptHtml.method, not by constant name.
   */
  PAYPAL
}
