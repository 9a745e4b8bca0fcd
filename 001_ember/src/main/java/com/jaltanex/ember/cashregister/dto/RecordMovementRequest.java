/*
 * Request body for recording a cash movement in a session, with its type, amount and reason.
 */
package com.jaltanex.ember.cashregister.dto;

import com.jaltanex.ember.cashregister.model.CashMovementType;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

/**
 * Amount must be at least 0.01, so zero or negative movements fail validation, and the reason must
 * not be blank.
 */
public record RecordMovementRequest(@NotNull CashMovementType type,
                                    @NotNull @DecimalMin("0.01") BigDecimal amount,
                                    @NotBlank String reason) {}
