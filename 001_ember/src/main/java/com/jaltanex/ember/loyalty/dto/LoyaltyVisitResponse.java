package com.jaltanex.ember.loyalty.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/** Una visita del historial: cuándo se pagó, cuánto y cuántos puntos dio. */
public record LoyaltyVisitResponse(
        LocalDateTime visitedAt,
        BigDecimal amountPaid,
        int pointsEarned
) {}
