/*
 * Request body for closing a shift with the counted cash, an optional denomination breakdown and
 * free notes.
 */
package com.jaltanex.ember.cashregister.dto;

import com.jaltanex.ember.cashregister.model.DenominationCount;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.List;

/**
 * countedCash is required and must be at least zero.
 */
public record CloseShiftRequest(
    @NotNull @DecimalMin("0.00") BigDecimal countedCash,
    List<DenominationCount> breakdown,
    String notes) {}
