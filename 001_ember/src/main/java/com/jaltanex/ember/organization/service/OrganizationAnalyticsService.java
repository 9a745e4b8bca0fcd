/*
 * Combines per-branch analytics into organization-wide figures. Each public method gets the usable
 * branches from OrganizationService in creation order. It then calls AnalyticsService once per
 * branch inside tenantScope.read with that branch's id, and merges the results. summary adds the
 * branch totals and rebuilds the combined average from settled revenue. sales and customers line
 * up buckets by their start date and fill zeros for branches that lack a bucket.
 */
package com.jaltanex.ember.organization.service;

import com.jaltanex.ember.analytics.dto.AnalyticsCustomersResponse;
import com.jaltanex.ember.analytics.dto.AnalyticsSalesResponse;
import com.jaltanex.ember.analytics.dto.AnalyticsSummaryResponse;
import com.jaltanex.ember.analytics.dto.CustomerBucket;
import com.jaltanex.ember.analytics.dto.SalesBucket;
import com.jaltanex.ember.analytics.dto.SalesGranularity;
import com.jaltanex.ember.analytics.service.AnalyticsService;
import com.jaltanex.ember.config.TenantScope;
import com.jaltanex.ember.organization.dto.OrganizationCustomersResponse;
import com.jaltanex.ember.organization.dto.OrganizationSalesResponse;
import com.jaltanex.ember.organization.dto.OrganizationSummaryResponse;
import com.jaltanex.ember.restaurant.model.Restaurant;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Organization-wide analytics. Every usable branch is read through the per-branch
 * {@link AnalyticsService} within that branch's tenant scope, and the results are combined here.
 */
@Service
@RequiredArgsConstructor
public class OrganizationAnalyticsService {

	private static final BigDecimal HUNDRED = new BigDecimal("100");

	private final OrganizationService organizationService;
	private final AnalyticsService analyticsService;
	private final TenantScope tenantScope;

	/**
	 * Period summary across all usable branches. The combined average order value is computed from
	 * the combined settled revenue and paid-bill count, not by averaging per-branch averages.
	 */
	public OrganizationSummaryResponse summary(UUID currentTenantId, LocalDateTime from, LocalDateTime to) {
		// LinkedHashMap keeps the branch order from usableBranches, so the per-branch rows come
		// out in that same order.
		Map<Restaurant, AnalyticsSummaryResponse> byBranch = new LinkedHashMap<>();
		for (Restaurant branch : organizationService.usableBranches(currentTenantId)) {
			// The read runs under the branch's own tenant scope, not the caller's, so each
			// branch's data is fetched in its own context.
			byBranch.put(branch, tenantScope.read(branch.getId(), () ->
					analyticsService.getSummary(branch.getId(), from, to)));
		}

		// The organization revenue is also the denominator for each row's share, so it must be
		// summed before the rows are built.
		BigDecimal revenue = byBranch.values().stream()
				.map(AnalyticsSummaryResponse::totalRevenue)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		long paid = byBranch.values().stream().mapToLong(AnalyticsSummaryResponse::paidBillCount).sum();
		long active = byBranch.values().stream().mapToLong(AnalyticsSummaryResponse::activeSessions).sum();
		// Recover each branch's settled revenue from its average and paid-bill count.
		BigDecimal settled = byBranch.values().stream()
				.map(s -> s.averageOrderValue().multiply(BigDecimal.valueOf(s.paidBillCount())))
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		// Each share is the branch revenue over the organization revenue; for example, 250 out of
		// 1000 gives 25.00.
		List<OrganizationSummaryResponse.Branch> rows = byBranch.entrySet().stream()
				.map(e -> new OrganizationSummaryResponse.Branch(
						e.getKey().getId(),
						e.getKey().getName(),
						e.getValue().totalRevenue(),
						e.getValue().paidBillCount(),
						e.getValue().averageOrderValue(),
						share(e.getValue().totalRevenue(), revenue)))
				.toList();

		// Suppose branch A has an average of 10.00 over 3 bills (30) and branch B has 20.00 over 1
		// bill (20). The combined average is 50 / 4 = 12.50, not the 15.00 that averaging the two
		// averages would give.
		return new OrganizationSummaryResponse(revenue, paid, average(settled, paid), active, rows);
	}

	/**
	 * Sales over time across the organization. Buckets are aligned by {@code bucketStart} across
	 * branches.
	 */
	public OrganizationSalesResponse sales(UUID currentTenantId, String granularity,
			LocalDateTime from, LocalDateTime to) {

		List<Restaurant> branches = organizationService.usableBranches(currentTenantId);
		// The TreeMap sorts buckets by start date. putIfAbsent means the first branch that reports
		// a start date supplies the bucket end.
		TreeMap<LocalDate, SalesBucket> spans = new TreeMap<>();
		Map<LocalDate, Map<UUID, BigDecimal>> revenue = new HashMap<>();
		Map<LocalDate, Long> bills = new HashMap<>();

		for (Restaurant branch : branches) {
			AnalyticsSalesResponse series = tenantScope.read(branch.getId(), () ->
					analyticsService.getSales(branch.getId(), granularity, from, to));
			for (SalesBucket bucket : series.buckets()) {
				spans.putIfAbsent(bucket.bucketStart(), bucket);
				// Revenue is kept per start date and per branch; two buckets from one branch with
				// the same start would be added together.
				revenue.computeIfAbsent(bucket.bucketStart(), k -> new HashMap<>())
						.merge(branch.getId(), bucket.revenue(), BigDecimal::add);
				// Paid bills are summed across all branches for each start date.
				bills.merge(bucket.bucketStart(), bucket.paidBillCount(), Long::sum);
			}
		}

		List<OrganizationSalesResponse.Bucket> buckets = spans.values().stream()
				.map(span -> {
					Map<UUID, BigDecimal> perBranch = new LinkedHashMap<>();
					// The loop runs over the branch list, not the revenue map, so every branch
					// gets an entry, zero when it has no bucket at this start. The revenue.get
					// call cannot return null, because every start date in spans was also added to
					// revenue.
					for (Restaurant branch : branches) {
						perBranch.put(branch.getId(),
								revenue.get(span.bucketStart()).getOrDefault(branch.getId(), BigDecimal.ZERO));
					}
					// The bucket total is the sum of the filled per-branch values.
					BigDecimal total = perBranch.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
					return new OrganizationSalesResponse.Bucket(span.bucketStart(), span.bucketEnd(),
							total, bills.getOrDefault(span.bucketStart(), 0L), perBranch);
				})
				.toList();

		// The granularity string is passed unchanged to each branch query and parsed again here
		// for the response.
		return new OrganizationSalesResponse(SalesGranularity.from(granularity),
				branches.stream().map(b -> new OrganizationSalesResponse.BranchRef(b.getId(), b.getName())).toList(),
				buckets);
	}

	/** Customers and visits across the organization, aligned like {@link #sales}. */
	public OrganizationCustomersResponse customers(UUID currentTenantId, String granularity,
			LocalDateTime from, LocalDateTime to) {

		List<Restaurant> branches = organizationService.usableBranches(currentTenantId);
		// Customer buckets follow the same alignment as sales: sorted by start date, with the
		// first branch's bucket supplying the end.
		TreeMap<LocalDate, CustomerBucket> spans = new TreeMap<>();
		Map<LocalDate, Map<UUID, Long>> customers = new HashMap<>();
		Map<LocalDate, Long> visits = new HashMap<>();

		for (Restaurant branch : branches) {
			AnalyticsCustomersResponse series = tenantScope.read(branch.getId(), () ->
					analyticsService.getCustomers(branch.getId(), granularity, from, to));
			for (CustomerBucket bucket : series.buckets()) {
				spans.putIfAbsent(bucket.bucketStart(), bucket);
				customers.computeIfAbsent(bucket.bucketStart(), k -> new HashMap<>())
						.merge(branch.getId(), bucket.customers(), Long::sum);
				visits.merge(bucket.bucketStart(), bucket.visits(), Long::sum);
			}
		}

		List<OrganizationCustomersResponse.Bucket> buckets = spans.values().stream()
				.map(span -> {
					Map<UUID, Long> perBranch = new LinkedHashMap<>();
					for (Restaurant branch : branches) {
						// A branch with no bucket at this start date counts 0 customers.
						perBranch.put(branch.getId(),
								customers.get(span.bucketStart()).getOrDefault(branch.getId(), 0L));
					}
					long total = perBranch.values().stream().mapToLong(Long::longValue).sum();
					return new OrganizationCustomersResponse.Bucket(span.bucketStart(), span.bucketEnd(),
							total, visits.getOrDefault(span.bucketStart(), 0L), perBranch);
				})
				.toList();

		// The overall customer and visit totals are summed from the aligned buckets. The branch
		// list reuses the sales BranchRef type.
		return new OrganizationCustomersResponse(SalesGranularity.from(granularity),
				branches.stream().map(b -> new OrganizationSalesResponse.BranchRef(b.getId(), b.getName())).toList(),
				buckets.stream().mapToLong(OrganizationCustomersResponse.Bucket::customers).sum(),
				buckets.stream().mapToLong(OrganizationCustomersResponse.Bucket::visits).sum(),
				buckets);
	}

	/**
	 * Rounds HALF_UP to two decimals; zero bills returns zero instead of dividing by zero.
	 */
	private static BigDecimal average(BigDecimal revenue, long bills) {
		return bills == 0 ? BigDecimal.ZERO
				: revenue.divide(BigDecimal.valueOf(bills), 2, RoundingMode.HALF_UP);
	}

	/** A branch's share of the organization revenue as a percentage with two decimals; zero when the total is zero. */
	private static BigDecimal share(BigDecimal part, BigDecimal total) {
		// Checking the sign avoids dividing by a zero total; for example, 1 out of 3 gives 33.33.
		return total.signum() == 0 ? BigDecimal.ZERO
				: part.multiply(HUNDRED).divide(total, 2, RoundingMode.HALF_UP);
	}
}
