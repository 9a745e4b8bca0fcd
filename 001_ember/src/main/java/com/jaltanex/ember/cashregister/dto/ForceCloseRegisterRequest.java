package com.jaltanex.ember.cashregister.dto;

import com.jaltanex.ember.cashregister.model.DenominationCount;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.List;

/** Cierre forzoso del registro. Las notas (motivo) son obligatorias. */
public record ForceCloseRegisterRequest(
    @NotNull @DecimalMin("0.00") BigDecimal countedCash,
    List<DenominationCount> breakdown,
    @NotBlank String notes) {}
