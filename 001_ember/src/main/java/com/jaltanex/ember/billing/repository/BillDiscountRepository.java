/*
 * Looks up bill discounts, returning only those whose removedAt is still null.
 */
package com.jaltanex.ember.billing.repository;

import com.jaltanex.ember.billing.model.BillDiscount;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BillDiscountRepository extends JpaRepository<BillDiscount, Long> {
    /**
     * A bill with more than one active discount makes Spring Data throw rather than pick one.
     */
    Optional<BillDiscount> findByBillIdAndRemovedAtIsNull(Long billId);

    /**
     * Batch form for loading the active discounts of many bills in one query.
     */
    List<BillDiscount> findByBillIdInAndRemovedAtIsNull(Collection<Long> billIds);
}
