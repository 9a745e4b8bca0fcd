package com.jaltanex.ember.numbering;

import jakarta.persistence.LockModeType;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The lock lasts only as long as the caller's transaction, so reading and updating the counter
 * must happen inside one.
 */
public interface DocumentCounterRepository extends JpaRepository<DocumentCounter, DocumentCounter.Key> {

    /** Locks the tenant's counter row of the series for the rest of the calling transaction. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select c from DocumentCounter c where c.tenantId = :tenantId and c.series = :series")
    Optional<DocumentCounter> findForUpdate(@Param("tenantId") UUID tenantId, @Param("series") DocumentSeries series);
}
