package com.jaltanex.ember.cashregister.model;

import java.math.BigDecimal;

/** Unidad de denominación del conteo. */
public record Denomination(String id, BigDecimal value, DenominationKind kind,
                           DenominationCurrency currency) {

  /** Atajo: la moneda por defecto es NIO (córdobas). */
  public Denomination(String id, BigDecimal value, DenominationKind kind) {
    // The three-argument form always assigns NIO; USD denominations must use the full constructor.
    this(id, value, kind, DenominationCurrency.NIO);
  }
}
