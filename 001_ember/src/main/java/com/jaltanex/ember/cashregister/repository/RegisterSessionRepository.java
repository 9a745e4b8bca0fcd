/*
 * Queries a shift's registers: whether a slot or an assignee is already held by a register in
 * given statuses, a register by operator or assignee, all registers of a shift in slot order, and
 * one register by id under a write lock.
 */
package com.jaltanex.ember.cashregister.repository;

import com.jaltanex.ember.cashregister.model.RegisterSession;
import com.jaltanex.ember.cashregister.model.RegisterSessionStatus;

import jakarta.persistence.LockModeType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RegisterSessionRepository extends JpaRepository<RegisterSession, Long> {

    /**
     * True when any register of the shift on this slot has one of the listed statuses.
     */
    boolean existsByCashShiftIdAndSlotAndStatusIn(Long cashShiftId, int slot,
                                                  List<RegisterSessionStatus> statuses);

    boolean existsByCashShiftIdAndAssignedOperatorIdAndStatusIn(
            Long cashShiftId, String assignedOperatorId, List<RegisterSessionStatus> statuses);

    /**
     * When several rows match, findFirst picks one with no sort given, so which one is not fixed.
     */
    Optional<RegisterSession> findFirstByCashShiftIdAndOperatorIdAndStatus(
            Long cashShiftId, String operatorId, RegisterSessionStatus status);

    Optional<RegisterSession> findFirstByCashShiftIdAndAssignedOperatorIdAndStatusIn(
            Long cashShiftId, String assignedOperatorId, List<RegisterSessionStatus> statuses);

    /**
     * Slot order, with id breaking ties between registers on the same slot.
     */
    List<RegisterSession> findByCashShiftIdOrderBySlotAscIdAsc(Long shiftId);

    List<RegisterSession> findByCashShiftIdIn(List<Long> shiftIds);

    /** Row lock held until the surrounding transaction ends (one sale or close per register). */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select r from RegisterSession r where r.id = :id")
    Optional<RegisterSession> findByIdForUpdate(@Param("id") Long id);
}
