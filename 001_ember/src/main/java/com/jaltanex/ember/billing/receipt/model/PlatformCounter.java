package com.jaltanex.ember.billing.receipt.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Contadores globales de la plataforma, uno por fila.
 */
@Entity
@Table(name = "platform_counters")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class PlatformCounter {

  /** Contador de números de recibo de suscripción de la plataforma. */
  public static final String SUBSCRIPTION_RECEIPT = "SUBSCRIPTION_RECEIPT";

  /**
   * The counter name is the key, for example SUBSCRIPTION_RECEIPT. There is one row per counter.
   */
  @Id
  @Column(length = 40)
  private String name;

  /**
   * Holds the last number handed out, so the next one is lastNumber plus one.
   */
  @Column(name = "last_number", nullable = false)
  private int lastNumber;
}
