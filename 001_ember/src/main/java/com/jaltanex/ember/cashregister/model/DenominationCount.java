package com.jaltanex.ember.cashregister.model;

/** Conteo de una denominación específica (fotografía de apertura o cierre). */
public record DenominationCount(String denominationId, int quantity) {}
