package com.jaltanex.ember.cashregister.model;

/** Moneda de la denominación. */
public enum DenominationCurrency {
  /**
   * Counts may mix currencies, so each denomination records its own.
   */
  NIO, USD
}
