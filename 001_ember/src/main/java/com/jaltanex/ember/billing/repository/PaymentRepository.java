/*
 * Spring Data finders for payments by one bill, by several bills and by register, an existence
 * check for a bill's payments in a given status, and a JPQL total of a register's confirmed
 * physical payments.
 */
package com.jaltanex.ember.billing.repository;

import com.jaltanex.ember.billing.model.Payment;
import com.jaltanex.ember.billing.model.PaymentStatus;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PaymentRepository extends JpaRepository<Payment, Long> {

    List<Payment> findByBillId(Long billId);

    List<Payment> findByBillIdIn(List<Long> billIds);

    /**
     * Answers, e.g., whether a bill still has PENDING payments without loading any of them.
     */
    boolean existsByBillIdAndStatus(Long billId, PaymentStatus status);

    List<Payment> findByRegisterSessionId(Long registerSessionId);

    /** Cash taken by one register; 0 when there is none. */
    @Query("select coalesce(sum(p.amount), 0) from Payment p where p.registerSessionId = :registerSessionId"
            + " and p.status = com.jaltanex.ember.billing.model.PaymentStatus.CONFIRMED"
            + " and p.method = com.jaltanex.ember.billing.model.PaymentMethod.PHYSICAL")
    BigDecimal sumConfirmedPhysicalForRegister(@Param("registerSessionId") Long registerSessionId);
}
