/*
 * Looks up cash shifts: by id under a write lock, the tenant's shift in a given status, and the
 * shifts in a status that closed within a time window.
 */
package com.jaltanex.ember.cashregister.repository;

import com.jaltanex.ember.cashregister.model.CashShift;
import com.jaltanex.ember.cashregister.model.CashShiftStatus;

import jakarta.persistence.LockModeType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * findByTenantIdAndStatus returns a single Optional, so Spring Data throws if more than one row
 * matches.
 */
public interface CashShiftRepository extends JpaRepository<CashShift, Long> {

    /** Row lock held until the surrounding transaction ends; serializes a shift's register work. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from CashShift s where s.id = :id")
    Optional<CashShift> findByIdForUpdate(@Param("id") Long id);

    /** A tenant has at most one OPEN shift. */
    Optional<CashShift> findByTenantIdAndStatus(UUID tenantId, CashShiftStatus status);

    /**
     * Between is inclusive at both ends, so a shift closed exactly at from or at to is included.
     */
    List<CashShift> findByTenantIdAndStatusAndClosedAtBetween(UUID tenantId, CashShiftStatus status,
                                                              LocalDateTime from, LocalDateTime to);
}
