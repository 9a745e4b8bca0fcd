package com.jaltanex.ember.cashregister.dto;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

/** Prepara una caja del grupo con su fondo y la operadora asignada. */
public record PrepareRegisterRequest(@NotNull @Min(1) Integer slot,
                                     @NotNull @DecimalMin("0.00") BigDecimal openingFloat,
                                     @NotBlank String assignedOperatorId) {}
