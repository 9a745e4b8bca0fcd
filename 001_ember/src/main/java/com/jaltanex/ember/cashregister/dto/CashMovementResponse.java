/*
 * Immutable response view of one cash movement, optionally linked to the register session it
 * belongs to.
 */
package com.jaltanex.ember.cashregister.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record CashMovementResponse(Long id, String type, BigDecimal amount, String reason,
                                    String createdByName, LocalDateTime createdAt,
                                    Long registerSessionId) {
  /**
   * Shorter form for movements with no register session; it delegates with registerSessionId set
   * to null.
   */
  public CashMovementResponse(Long id, String type, BigDecimal amount, String reason,
                              String createdByName, LocalDateTime createdAt) {
    this(id, type, amount, reason, createdByName, createdAt, null);
  }
}
