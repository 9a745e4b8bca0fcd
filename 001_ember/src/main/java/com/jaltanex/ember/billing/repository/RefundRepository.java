/*
 * Reads refunds for billing through Spring Data JPA: per payment, for a batch of payments, by
 * tenant over a time window, and as refunded sums grouped by payment.
 */
package com.jaltanex.ember.billing.repository;

import com.jaltanex.ember.billing.model.Refund;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RefundRepository extends JpaRepository<Refund, Long> {

    /**
     * Derived query on the payment association's id; returns an empty list when the payment has no
     * refunds.
     */
    List<Refund> findByPaymentId(Long paymentId);

    /**
     * Loads the refunds of many payments in one IN query, with no ordering.
     */
    List<Refund> findByPaymentIdIn(List<Long> paymentIds);

    /** The tenant's refunds made in the period, oldest first. */
    @Query("select r from Refund r where r.payment.bill.tenantId = :tenantId"
            + " and r.createdAt between :from and :to order by r.createdAt")
    List<Refund> findRefundsBetween(@Param("tenantId") UUID tenantId, @Param("from") LocalDateTime from,
                                    @Param("to") LocalDateTime to);

    /** Rows of {payment id, refunded sum}, one per payment that has refunds. */
    @Query("select r.payment.id, sum(r.amount) from Refund r where r.payment.id in :paymentIds group by r.payment.id")
    List<Object[]> sumsByPaymentIds(@Param("paymentIds") List<Long> paymentIds);
}
