package com.jaltanex.ember.cashregister.dto;

import com.jaltanex.ember.cashregister.model.DenominationCount;
import com.jaltanex.ember.cashregister.service.RegisterService;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.List;

/**
 * Apertura del turno: fondo de caja + (opcional) cantidad de cajas del slot.
 */
public record OpenShiftRequest(
    @NotNull @DecimalMin("0.00") BigDecimal openingFloat,
    List<DenominationCount> breakdown,
    @Min(0) @Max(RegisterService.MAX_REGISTERS) Integer registerCount) {

  /** Constructor sin cantidad de cajas. */
  public OpenShiftRequest(BigDecimal openingFloat, List<DenominationCount> breakdown) {
    // A null registerCount means no count was sent; the @Min/@Max 0–10 range applies only when a
    // value is present.
    this(openingFloat, breakdown, null);
  }
}
