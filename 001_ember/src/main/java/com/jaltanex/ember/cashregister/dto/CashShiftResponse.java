package com.jaltanex.ember.cashregister.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

/** Snapshot of one cash shift with its registers; totals stay null until the shift closes. */
public record CashShiftResponse(Long id, Integer shiftNumber, String status, int registerCount,
                                BigDecimal exchangeRate,
                                String openedByName, LocalDateTime openedAt, LocalDateTime deadline,
                                String closedByName, LocalDateTime closedAt,
                                BigDecimal openingFloat, BigDecimal totalCashSales,
                                BigDecimal totalDigitalSales, BigDecimal totalCashIn,
                                BigDecimal totalCashOut, BigDecimal expectedCash,
                                BigDecimal countedCash, BigDecimal variance,
                                BigDecimal consolidatedVariance, String closeNotes,
                                List<RegisterResponse> registers) {}
