package com.jaltanex.ember.cashregister.dto;

import com.jaltanex.ember.cashregister.service.RegisterService;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

/** Actualiza la cantidad de cajas del slot. */
public record RegisterCountRequest(@NotNull @Min(0) @Max(RegisterService.MAX_REGISTERS) Integer registerCount) {}
