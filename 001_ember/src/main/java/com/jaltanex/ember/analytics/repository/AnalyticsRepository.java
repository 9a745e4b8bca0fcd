/*
 * Five JPQL queries feed AnalyticsService, each filtered by tenant and by its own entity's
 * createdAt. The bill queries take the wanted bill status as a parameter and the payment query
 * takes a payment status, while the refund query filters by tenant alone, reaching it through the
 * refund's payment and that payment's bill. The three daily queries group by calendar year, month
 * and day, so they return one row per day that has data and no row for an empty day; the service
 * fills those gaps.
 */
package com.jaltanex.ember.analytics.repository;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillStatus;
import com.jaltanex.ember.billing.model.PaymentStatus;
import com.jaltanex.ember.billing.repository.BillDailyOrders;
import com.jaltanex.ember.billing.repository.BillSalesTotals;
import com.jaltanex.ember.billing.repository.PaidBillActivity;
import com.jaltanex.ember.billing.repository.PaymentDailyRevenue;
import com.jaltanex.ember.billing.repository.RefundDailyAmount;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

/**
 * Read-only analytics queries over a tenant's bills, payments and refunds, into the billing
 * projections. Every range is half-open: {@code from <= createdAt < to}.
 */
public interface AnalyticsRepository extends Repository<Bill, Long> {

    /**
     * An aggregate with no group by, so it returns exactly one row even when nothing matches; then
     * the count is 0 and the sum is null, which the service turns into zero.
     */
    @Query("""
            select new com.jaltanex.ember.billing.repository.BillSalesTotals(count(b), sum(b.total))
            from Bill b
            where b.tenantId = :tenantId and b.status = :status
              and b.createdAt >= :from and b.createdAt < :to
            """)
    BillSalesTotals billTotals(@Param("tenantId") UUID tenantId, @Param("status") BillStatus status,
                               @Param("from") LocalDateTime from, @Param("to") LocalDateTime to);

    /**
     * Days come from the stored createdAt as is, with no time-zone shift in the query; the service
     * reads each row's day through its date().
     */
    @Query("""
            select new com.jaltanex.ember.billing.repository.BillDailyOrders(
                year(b.createdAt), month(b.createdAt), day(b.createdAt), count(b))
            from Bill b
            where b.tenantId = :tenantId and b.status = :status
              and b.createdAt >= :from and b.createdAt < :to
            group by year(b.createdAt), month(b.createdAt), day(b.createdAt)
            """)
    List<BillDailyOrders> dailyBills(@Param("tenantId") UUID tenantId, @Param("status") BillStatus status,
                                     @Param("from") LocalDateTime from, @Param("to") LocalDateTime to);

    /**
     * Not aggregated: one row per matching bill, since the service needs each bill's session to
     * count distinct visits and customers.
     */
    @Query("""
            select new com.jaltanex.ember.billing.repository.PaidBillActivity(b.sessionId, b.total, b.createdAt)
            from Bill b
            where b.tenantId = :tenantId and b.status = :status
              and b.createdAt >= :from and b.createdAt < :to
            """)
    List<PaidBillActivity> billActivity(@Param("tenantId") UUID tenantId, @Param("status") BillStatus status,
                                        @Param("from") LocalDateTime from, @Param("to") LocalDateTime to);

    /**
     * The range uses the payment's own time, so a payment counts on the day it was taken, not on
     * the day its bill was created.
     */
    @Query("""
            select new com.jaltanex.ember.billing.repository.PaymentDailyRevenue(
                year(p.createdAt), month(p.createdAt), day(p.createdAt), sum(p.amount))
            from Payment p
            where p.bill.tenantId = :tenantId and p.status = :status
              and p.createdAt >= :from and p.createdAt < :to
            group by year(p.createdAt), month(p.createdAt), day(p.createdAt)
            """)
    List<PaymentDailyRevenue> dailyPayments(@Param("tenantId") UUID tenantId, @Param("status") PaymentStatus status,
                                            @Param("from") LocalDateTime from, @Param("to") LocalDateTime to);

    /**
     * No status filter: every refund in the range is returned, whatever its payment's status.
     */
    @Query("""
            select new com.jaltanex.ember.billing.repository.RefundDailyAmount(
                year(r.createdAt), month(r.createdAt), day(r.createdAt), sum(r.amount))
            from Refund r
            where r.payment.bill.tenantId = :tenantId
              and r.createdAt >= :from and r.createdAt < :to
            group by year(r.createdAt), month(r.createdAt), day(r.createdAt)
            """)
    List<RefundDailyAmount> dailyRefunds(@Param("tenantId") UUID tenantId,
                                         @Param("from") LocalDateTime from, @Param("to") LocalDateTime to);
}
