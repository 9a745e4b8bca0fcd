package com.jaltanex.ember.cashregister.dto;

import com.jaltanex.ember.cashregister.model.DenominationCount;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.List;

/** Apertura de la caja con el secreto y el conteo del fondo. */
public record OpenRegisterRequest(
    @NotBlank String secret,
    @NotNull @DecimalMin("0.00") BigDecimal countedFloat,
    List<DenominationCount> breakdown) {}
