package com.jaltanex.ember.cashregister.dto;

import com.jaltanex.ember.cashregister.model.TransferDirection;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

/**
 * Transferencia de efectivo desde o hacia el registro, con su motivo.
 */
public record RegisterTransferRequest(
    @NotNull TransferDirection direction,
    @NotNull @DecimalMin("0.01") BigDecimal amount,
    @NotBlank String reason) {}
