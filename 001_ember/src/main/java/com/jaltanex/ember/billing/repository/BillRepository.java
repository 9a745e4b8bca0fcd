/*
 * Spring Data repository for bills: derived finders, plus JPQL for a locked read by id and for
 * voided bills.
 */
package com.jaltanex.ember.billing.repository;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillStatus;

import jakarta.persistence.LockModeType;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BillRepository extends JpaRepository<Bill, Long> {

    /** Locks the bill row for the rest of the calling transaction. */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select b from Bill b where b.id = :id")
    Optional<Bill> findByIdForUpdate(@Param("id") Long id);

    /**
     * A derived query returning Optional: if a session has more than one bill outside the given
     * status, Spring Data throws instead of picking one.
     */
    Optional<Bill> findBySessionIdAndStatusNot(String sessionId, BillStatus status);

    /**
     * Between is inclusive at both ends, unlike the half-open analytics ranges, so a bill created
     * exactly at to is included.
     */
    List<Bill> findByTenantIdAndCreatedAtBetweenAndStatusIn(UUID tenantId, LocalDateTime from, LocalDateTime to,
                                                            List<BillStatus> statuses);

    /** Bills voided in the period, by void time. */
    @Query("select b from Bill b where b.tenantId = :tenantId"
            + " and b.status = com.jaltanex.ember.billing.model.BillStatus.VOIDED"
            + " and b.voidedAt between :from and :to order by b.voidedAt")
    List<Bill> findVoidedBetween(@Param("tenantId") UUID tenantId, @Param("from") LocalDateTime from,
                                 @Param("to") LocalDateTime to);
}
