package com.jaltanex.ember.cashregister.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/** Apertura manual con su motivo. */
public record ManualOpenRequest(@NotBlank @Size(max = 255) String reason) {}
