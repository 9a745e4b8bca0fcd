/*
 * Queries one register's cash movements: summed cash in, summed cash out, and the full list in
 * time order.
 */
package com.jaltanex.ember.cashregister.repository;

import com.jaltanex.ember.cashregister.model.CashMovement;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Both sums wrap sum() in coalesce, since SQL sum over no rows is null; the type filter names the
 * enum constant by its full class path, as JPQL requires.
 */
public interface CashMovementRepository extends JpaRepository<CashMovement, Long> {

    /** Cash put into one register; 0 when none. */
    @Query("select coalesce(sum(m.amount), 0) from CashMovement m where m.registerSessionId = :registerId"
            + " and m.type = com.jaltanex.ember.cashregister.model.CashMovementType.CASH_IN")
    BigDecimal sumRegisterCashIn(@Param("registerId") Long registerId);

    /** Cash taken out of one register; 0 when none. */
    @Query("select coalesce(sum(m.amount), 0) from CashMovement m where m.registerSessionId = :registerId"
            + " and m.type = com.jaltanex.ember.cashregister.model.CashMovementType.CASH_OUT")
    BigDecimal sumRegisterCashOut(@Param("registerId") Long registerId);

    @Query("select m from CashMovement m where m.registerSessionId = :registerId order by m.createdAt asc, m.id asc")
    List<CashMovement> findByRegisterSessionIdOrderByCreatedAtAsc(@Param("registerId") Long registerId);
}
