/*
 * Read-only snapshot of one register session for clients, covering preparation, opening, closing
 * and the cash reconciliation figures with their denomination breakdowns and movements.
 */
package com.jaltanex.ember.cashregister.dto;

import com.jaltanex.ember.cashregister.model.DenominationCount;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

/**
 * slot and forceClosed are primitives and can never be null, unlike every other component here.
 * Opening data (openingFloat, openingBreakdown) stays separate from closing data (countedCash,
 * variance, closingBreakdown).
 */
public record RegisterResponse(Long id, int slot, String status,
                                String assignedOperatorId, String assignedOperatorName,
                                String operatorName, String preparedByName,
                                BigDecimal openingFloat, List<DenominationCount> openingBreakdown,
                                LocalDateTime preparedAt, LocalDateTime openedAt, LocalDateTime closedAt,
                                String closedByName,
                                boolean forceClosed, String closeNotes,
                                BigDecimal expectedCash, BigDecimal countedCash,
                                BigDecimal variance, BigDecimal cashSales,
                                BigDecimal cashIn, BigDecimal cashOut,
                                List<DenominationCount> closingBreakdown,
                                List<CashMovementResponse> movements) {}
