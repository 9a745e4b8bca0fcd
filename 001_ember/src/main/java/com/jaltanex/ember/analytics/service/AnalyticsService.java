/*
 * Serves three read-only views: a summary, a sales series and a customer series. Summary and sales
 * share dailyRevenue, which nets each day's confirmed payments against that day's refunds. Sales
 * and customers first parse the granularity, then fold rows into maps keyed by bucket start, then
 * walk bucketStarts and look each start up, so a period with no data still appears with zeros.
 * Every key comes from a date inside the range, so it is always one of the starts that
 * bucketStarts yields.
 */
package com.jaltanex.ember.analytics.service;

import com.jaltanex.ember.analytics.dto.AnalyticsCustomersResponse;
import com.jaltanex.ember.analytics.dto.AnalyticsSalesResponse;
import com.jaltanex.ember.analytics.dto.AnalyticsSummaryResponse;
import com.jaltanex.ember.analytics.dto.CustomerBucket;
import com.jaltanex.ember.analytics.dto.SalesBucket;
import com.jaltanex.ember.analytics.dto.SalesGranularity;
import com.jaltanex.ember.analytics.repository.AnalyticsRepository;
import com.jaltanex.ember.billing.model.BillStatus;
import com.jaltanex.ember.billing.model.PaymentStatus;
import com.jaltanex.ember.billing.repository.BillDailyOrders;
import com.jaltanex.ember.billing.repository.BillSalesTotals;
import com.jaltanex.ember.billing.repository.PaidBillActivity;
import com.jaltanex.ember.billing.repository.PaymentDailyRevenue;
import com.jaltanex.ember.billing.repository.RefundDailyAmount;
import com.jaltanex.ember.session.model.Participant;
import com.jaltanex.ember.session.model.Session;
import com.jaltanex.ember.session.model.SessionStatus;
import com.jaltanex.ember.session.repository.SessionRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * One restaurant's analytics over {@code from <= t < to}: revenue is confirmed payments less
 * refunds, paid bills are bills in status PAID, and customers come from the paid sessions'
 * participants.
 */
@Service
@RequiredArgsConstructor
public class AnalyticsService {

    private final AnalyticsRepository analyticsRepository;
    private final SessionRepository sessionRepository;

    @Transactional(readOnly = true)
    public AnalyticsSummaryResponse getSummary(UUID tenantId, LocalDateTime from, LocalDateTime to) {
        // Revenue and bill count come from different sources: revenue is every confirmed payment
        // taken in the range less refunds, whatever its bill's status, while count and average use
        // only PAID bills created in the range.
        BillSalesTotals paid = analyticsRepository.billTotals(tenantId, BillStatus.PAID, from, to);
        long bills = paid.billCount() == null ? 0 : paid.billCount();
        BigDecimal settled = paid.salesTotal() == null ? BigDecimal.ZERO : paid.salesTotal();
        // Refunds can outweigh payments, so revenue may be negative; with no rows at all it is
        // zero.
        BigDecimal revenue = dailyRevenue(tenantId, from, to).values().stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Sessions not yet closed, whatever the range.
        long active = sessionRepository.findByTenantIdAndStatus(tenantId, SessionStatus.OPEN).size()
                + sessionRepository.findByTenantIdAndStatus(tenantId, SessionStatus.BILLING).size();
        // The zero guard keeps divide from throwing when there are no bills; otherwise two
        // decimals, half up: 100.00 over 3 bills gives 33.33.
        BigDecimal average = bills == 0 ? BigDecimal.ZERO
                : settled.divide(BigDecimal.valueOf(bills), 2, RoundingMode.HALF_UP);
        return new AnalyticsSummaryResponse(revenue, bills, average, active);
    }

    @Transactional(readOnly = true)
    public AnalyticsSalesResponse getSales(UUID tenantId, String granularity, LocalDateTime from, LocalDateTime to) {
        // An unknown or missing granularity throws IllegalArgumentException here, before any query
        // runs.
        SalesGranularity g = SalesGranularity.from(granularity);
        Map<LocalDate, BigDecimal> revenue = new HashMap<>();
        // With WEEK, a Wednesday's and the following Friday's revenue both add up under that
        // week's Monday.
        dailyRevenue(tenantId, from, to).forEach((day, amount) ->
                revenue.merge(g.bucketStart(day), amount, BigDecimal::add));
        Map<LocalDate, Long> bills = new HashMap<>();
        for (BillDailyOrders row : analyticsRepository.dailyBills(tenantId, BillStatus.PAID, from, to)) {
            bills.merge(g.bucketStart(row.date()), row.billCount(), Long::sum);
        }
        return new AnalyticsSalesResponse(bucketStarts(g, from, to).stream()
                .map(start -> new SalesBucket(start, g.bucketEnd(start),
                        revenue.getOrDefault(start, BigDecimal.ZERO), bills.getOrDefault(start, 0L)))
                .toList());
    }

    /**
     * A visit is a session with a paid bill; a customer is a registered participant (by user id)
     * or, without one, a named guest of that session.
     */
    @Transactional(readOnly = true)
    public AnalyticsCustomersResponse getCustomers(UUID tenantId, String granularity,
                                                   LocalDateTime from, LocalDateTime to) {
        SalesGranularity g = SalesGranularity.from(granularity);
        // Rows are per bill, so a session with two paid bills in one period is kept once by the
        // visit set below.
        List<PaidBillActivity> paid = analyticsRepository.billActivity(tenantId, BillStatus.PAID, from, to);
        // Sessions for all paid bills are loaded in one query by distinct id; a session the query
        // does not return is absent from the map.
        Map<String, Session> sessions = sessionRepository.findByTenantIdAndIdIn(tenantId,
                        paid.stream().map(PaidBillActivity::sessionId).distinct().toList()).stream()
                .collect(Collectors.toMap(Session::getId, Function.identity()));

        Map<LocalDate, Set<String>> visits = new HashMap<>();
        Map<LocalDate, Set<String>> customers = new HashMap<>();
        for (PaidBillActivity bill : paid) {
            LocalDate start = g.bucketStart(bill.createdAt().toLocalDate());
            visits.computeIfAbsent(start, k -> new HashSet<>()).add(bill.sessionId());
            Set<String> seen = customers.computeIfAbsent(start, k -> new HashSet<>());
            Session session = sessions.get(bill.sessionId());
            // A paid bill whose session is missing or has no participant list still counts as a
            // visit but adds no customers.
            if (session == null || session.getParticipants() == null) {
                continue;
            }
            // Users share one key across sessions, so one user at two tables in a period counts
            // once; guests are keyed by session and name, so the same guest name at two tables
            // counts twice.
            for (Participant p : session.getParticipants()) {
                seen.add(p.getUserId() != null ? "user:" + p.getUserId()
                        : "guest:" + bill.sessionId() + ":" + p.getName());
            }
        }
        return new AnalyticsCustomersResponse(bucketStarts(g, from, to).stream()
                .map(start -> new CustomerBucket(start, g.bucketEnd(start),
                        customers.getOrDefault(start, Set.of()).size(),
                        visits.getOrDefault(start, Set.of()).size()))
                .toList());
    }

    // Net revenue per day: confirmed payments less refunds.
    private Map<LocalDate, BigDecimal> dailyRevenue(UUID tenantId, LocalDateTime from, LocalDateTime to) {
        Map<LocalDate, BigDecimal> byDay = new HashMap<>();
        // One row per day with confirmed payments; each group has at least one non-null amount, so
        // its sum is not null.
        for (PaymentDailyRevenue row : analyticsRepository.dailyPayments(tenantId, PaymentStatus.CONFIRMED, from, to)) {
            byDay.merge(row.date(), row.revenue(), BigDecimal::add);
        }
        for (RefundDailyAmount row : analyticsRepository.dailyRefunds(tenantId, from, to)) {
            // Refunds are negated and merged: a day with 50.00 paid and 20.00 refunded nets 30.00,
            // and a day with only refunds shows a negative amount.
            byDay.merge(row.date(), row.amount().negate(), BigDecimal::add);
        }
        return byDay;
    }

    // Every bucket touching the range, oldest first, so empty periods show as zero.
    private static List<LocalDate> bucketStarts(SalesGranularity g, LocalDateTime from, LocalDateTime to) {
        List<LocalDate> starts = new ArrayList<>();
        // An empty or reversed range yields no buckets, so both series come back as empty lists.
        if (!from.isBefore(to)) {
            return starts;
        }
        // The range excludes to, so with to at midnight the day of to gets no bucket; from one
        // Monday 00:00 to the next with WEEK, last is Sunday and there is one bucket.
        LocalDate last = to.minusNanos(1).toLocalDate();
        // The first bucket may start before from, e.g. MONTH with from on the 15th starts on the
        // 1st, but it only holds data from inside the range.
        for (LocalDate start = g.bucketStart(from.toLocalDate()); !start.isAfter(last);
             start = g.bucketEnd(start).plusDays(1)) {
            starts.add(start);
        }
        return starts;
    }
}
