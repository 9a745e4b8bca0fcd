package com.jaltanex.ember.counter.service;

import com.jaltanex.ember.counter.model.CounterTurn;
import com.jaltanex.ember.counter.repository.CounterTurnRepository;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Issues the next counter turn number of a restaurant's business day.
 *
 * <p>Numbering is serialized server-side: one row per
 * {@code (tenantId, businessDate)}, locked with {@code SELECT ... FOR UPDATE}
 * so concurrent counter sales each read-increment-write in turn and get a
 * distinct number.
 *
 * <p>The row is lazily initialized to {@code 0} on the first call of the day by
 * a separate transactional bean ({@link CounterTurnInitializer}), so the
 * caller's transaction is never exposed to the unique violation of a
 * concurrent first insert.
 *
 * <p>The business date follows the restaurant's {@code timezone}. A missing or
 * malformed zone falls back to UTC rather than failing the sale.
 */
@Service
@RequiredArgsConstructor
public class CounterTurnService {

    private final CounterTurnRepository turns;
    private final CounterTurnInitializer initializer;
    private final RestaurantRepository restaurants;
    private final Clock clock;

    /**
     * Increments and returns today's last counter number for the tenant. Runs
     * inside the caller's transaction so the incremented number only commits
     * together with the counter sale that consumes it.
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public int next(final UUID tenantId) {
        // The date is taken once per call; a sale crossing local midnight gets its number from the
        // day computed here.
        final LocalDate day = businessDate(tenantId);

        // Idempotent when the row already exists: ensureExists() inserts at most
        // once per (tenant, day), in its own REQUIRES_NEW transaction. Should two
        // callers race on the very first turn, the loser's insert aborts only
        // that init transaction, and the row lock below serializes the
        // increment on the row the winner committed.
        try {
            // Only a DataIntegrityViolationException is absorbed; any other failure from the init
            // aborts the sale.
            initializer.ensureExists(tenantId, day);
        } catch (DataIntegrityViolationException alreadyExists) {
            // Harmless race, resolved by the row lock below.
        }

        // Locking read re-fetches the row under FOR UPDATE, so the increment below sees the latest
        // committed number even after a lost init race.
        final CounterTurn turn = turns.findForUpdate(tenantId, day)
                .orElseThrow(() -> new IllegalStateException(
                        "Counter turn row missing after init: " + tenantId
                                + "/" + day));
        // Example: lastNumber 41 becomes 42, and 42 is the turn handed to the sale.
        turn.setLastNumber(turn.getLastNumber() + 1);
        turns.save(turn);
        return turn.getLastNumber();
    }

    /** Today's date in the tenant's timezone ({@code UTC} as a safe floor). */
    LocalDate businessDate(final UUID tenantId) {
        // An unknown tenant is treated as UTC.
        final String timezone = restaurants.findById(tenantId)
                .map(Restaurant::getTimezone)
                .orElse("UTC");
        final ZoneId zone;
        try {
            zone = ZoneId.of(timezone);
        } catch (final DateTimeException unknownZone) {
            // An unparseable zone string falls back to UTC instead of failing the sale, so that
            // day can roll over at a different hour than the restaurant expects.
            return LocalDate.now(clock.withZone(ZoneOffset.UTC));
        }
        return LocalDate.now(clock.withZone(zone));
    }
}
