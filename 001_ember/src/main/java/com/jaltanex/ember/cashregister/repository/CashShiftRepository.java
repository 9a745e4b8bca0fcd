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

public interface CashShiftRepository extends JpaRepository<CashShift, Long> {

    /** Row lock held until the surrounding transaction ends; serializes a shift's register work. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from CashShift s where s.id = :id")
    Optional<CashShift> findByIdForUpdate(@Param("id") Long id);

    /** A tenant has at most one OPEN shift. */
    @Query("select s from CashShift s where s.tenantId = :tenantId and s.status = :status")
    Optional<CashShift> findByTenantIdAndStatus(@Param("tenantId") UUID tenantId,
                                                @Param("status") CashShiftStatus status);

    @Query("select s from CashShift s where s.tenantId = :tenantId and s.status = :status"
            + " and s.closedAt between :from and :to")
    List<CashShift> findByTenantIdAndStatusAndClosedAtBetween(@Param("tenantId") UUID tenantId,
                                                              @Param("status") CashShiftStatus status,
                                                              @Param("from") LocalDateTime from,
                                                              @Param("to") LocalDateTime to);
}
