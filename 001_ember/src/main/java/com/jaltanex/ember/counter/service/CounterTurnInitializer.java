package com.jaltanex.ember.counter.service;

import com.jaltanex.ember.counter.model.CounterTurn;
import com.jaltanex.ember.counter.repository.CounterTurnRepository;

import java.time.LocalDate;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lazily initializes a {@code (tenantId, businessDate)} counter-turn row in its
 * own transaction, so a unique violation from a concurrent first insert never
 * reaches the caller's transaction.
 */
@Component
@RequiredArgsConstructor
class CounterTurnInitializer {

    private final CounterTurnRepository turns;

    /**
     * Inserts the row only when absent. {@code saveAndFlush} forces the INSERT
     * (and its constraint check) to execute inside this method so a violation
     * surfaces here.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void ensureExists(final UUID tenantId, final LocalDate date) {
        // A fast path for the common case; a concurrent insert can still pass this check, and then
        // the flush below fails on the unique key.
        if (turns.existsById(new CounterTurn.Key(tenantId, date))) {
            return;
        }
        // Starts at 0 so the first next() of the day returns 1.
        turns.saveAndFlush(CounterTurn.builder()
                .tenantId(tenantId)
                .businessDate(date)
                .lastNumber(0)
                .build());
    }
}
