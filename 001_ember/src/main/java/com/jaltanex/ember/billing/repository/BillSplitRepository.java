/*
 * Looks up the per-participant splits recorded for a bill.
 */
package com.jaltanex.ember.billing.repository;

import com.jaltanex.ember.billing.model.BillSplit;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BillSplitRepository extends JpaRepository<BillSplit, Long> {
    List<BillSplit> findByBillId(Long billId);

    /**
     * Matches the participant name exactly and returns empty when no split has that name.
     */
    Optional<BillSplit> findByBillIdAndParticipantName(Long billId, String participantName);
}
