package com.jaltanex.ember.cashregister.dto;

/** Operadora asignada a una caja. */
public record RegisterOperatorResponse(String id, String name) {}
