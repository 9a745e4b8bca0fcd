/*
 * Gives JPA access to platform counters keyed by their string name. findForUpdate reads one
 * counter under a pessimistic write lock, so a second transaction asking for the same counter
 * waits until the holder commits or rolls back.
 */
package com.jaltanex.ember.billing.receipt.repository;

import com.jaltanex.ember.billing.receipt.model.PlatformCounter;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PlatformCounterRepository extends JpaRepository<PlatformCounter, String> {

    /** Locks the counter row for the rest of the calling transaction. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select c from PlatformCounter c where c.name = :name")
    Optional<PlatformCounter> findForUpdate(@Param("name") String name);
}
