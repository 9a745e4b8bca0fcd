package com.jaltanex.ember.cashregister.dto;

/** Estado de acuse de efectivo de un participante del pago. */
public record CashReceiptStatusResponse(String participantName, String status) {}
