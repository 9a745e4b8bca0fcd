package com.jaltanex.ember.cashregister.dto;

import com.jaltanex.ember.cashregister.model.DenominationCount;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.List;

/** Cierre del registro con el efectivo contado. */
public record CloseRegisterRequest(
    @NotNull @DecimalMin("0.00") BigDecimal countedCash,
    List<DenominationCount> breakdown,
    String notes) {}
