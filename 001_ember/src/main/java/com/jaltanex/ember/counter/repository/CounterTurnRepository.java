/*
 * Reads and saves counter-turn rows, one per tenant and business date, and offers a locked lookup
 * so the next-number logic can read, increment and save without two sales getting the same number.
 */
package com.jaltanex.ember.counter.repository;

import com.jaltanex.ember.counter.model.CounterTurn;

import jakarta.persistence.LockModeType;

import java.time.LocalDate;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CounterTurnRepository extends
        JpaRepository<CounterTurn, CounterTurn.Key> {

    /**
     * The write lock is held until the caller's transaction ends, so concurrent sales for one
     * tenant and date queue here; an empty result means the row was never created.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select c from CounterTurn c "
            + "where c.tenantId = :tenantId and c.businessDate = :date")
    Optional<CounterTurn> findForUpdate(
            @Param("tenantId") UUID tenantId,
            @Param("date") LocalDate date);
}
