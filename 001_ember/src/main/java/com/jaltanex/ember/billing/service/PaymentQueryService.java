/*
 * Builds read-only views over payments, refunds and a session's bill. Payment lists go through
 * toResponses, which does each lookup once for the whole list: refund totals, handler names, and
 * session-to-table references via resolveTables and tablesBySession. It then maps each payment to
 * a PaymentResponse. getBillState gathers the live bill, its splits, its pending digital payments
 * and, for staff, the active discount through discountView. userNames resolves names for payments,
 * discounts and refunds alike.
 */
package com.jaltanex.ember.billing.service;

import com.jaltanex.ember.billing.dto.DiscountView;
import com.jaltanex.ember.billing.dto.PaymentResponse;
import com.jaltanex.ember.billing.dto.RefundResponse;
import com.jaltanex.ember.billing.dto.WaiterBillStateResponse;
import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillSplit;
import com.jaltanex.ember.billing.model.BillStatus;
import com.jaltanex.ember.billing.model.Payment;
import com.jaltanex.ember.billing.model.PaymentMethod;
import com.jaltanex.ember.billing.model.PaymentStatus;
import com.jaltanex.ember.billing.model.Refund;
import com.jaltanex.ember.billing.repository.BillDiscountRepository;
import com.jaltanex.ember.billing.repository.BillRepository;
import com.jaltanex.ember.billing.repository.BillSplitRepository;
import com.jaltanex.ember.billing.repository.PaymentRepository;
import com.jaltanex.ember.billing.repository.RefundRepository;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.session.model.CounterLabels;
import com.jaltanex.ember.session.model.Session;
import com.jaltanex.ember.session.model.SessionChannel;
import com.jaltanex.ember.session.model.TableLabels;
import com.jaltanex.ember.session.repository.SessionRepository;
import com.jaltanex.ember.settings.model.DiningTables;
import com.jaltanex.ember.settings.repository.DiningTableRepository;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-side projections over payments: payment lists, refund lists, and the
 * consolidated bill state for a session.
 */
@Service
@RequiredArgsConstructor
public class PaymentQueryService {

    private final PaymentRepository paymentRepository;
    private final RefundRepository refundRepository;
    private final UserRepository userRepository;
    private final BillRepository billRepository;
    private final BillSplitRepository billSplitRepository;
    private final BillDiscountRepository billDiscountRepository;
    private final SessionRepository sessionRepository;
    private final DiningTableRepository diningTableRepository;

    /**
     * Payments come back in the order findByBillId returns them.
     */
    public List<PaymentResponse> listPayments(Long billId) {
        return toResponses(paymentRepository.findByBillId(billId));
    }

    /** Every payment registered under one cash-register session, newest id first. */
    @Transactional(readOnly = true)
    public List<PaymentResponse> listForRegister(Long registerId) {
        // Payments are sorted by id, highest first.
        return toResponses(paymentRepository.findByRegisterSessionId(registerId).stream()
                .sorted(Comparator.comparing(Payment::getId).reversed())
                .toList());
    }

    /**
     * Current bill breakdown for a session, or {@code null} if no live bill exists.
     * Pending digital payments are included; the discount is only included for
     * staff.
     */
    public WaiterBillStateResponse getBillState(String sessionId, boolean staffView) {
        // Any bill not VOIDED counts as the session's live bill. Without one, callers get null
        // instead of an empty response.
        Bill bill = billRepository.findBySessionIdAndStatusNot(sessionId, BillStatus.VOIDED).orElse(null);
        if (bill == null) {
            return null;
        }
        List<BillSplit> splits = billSplitRepository.findByBillId(bill.getId());
        // Only DIGITAL payments still PENDING are listed. Confirmed and cash rows are left out.
        List<WaiterBillStateResponse.PendingDigitalPayment> pending = paymentRepository.findByBillId(bill.getId()).stream()
                .filter(p -> p.getMethod() == PaymentMethod.DIGITAL && p.getStatus() == PaymentStatus.PENDING)
                .map(p -> new WaiterBillStateResponse.PendingDigitalPayment(
                        p.getId(), p.getParticipantName(), p.getAmount()))
                .toList();
        // Non-staff callers still see itemsSubtotal and discountAmount, but the discount details
        // field is null.
        DiscountView discount = staffView ? discountView(bill.getId()) : null;
        return new WaiterBillStateResponse(bill.getId(), bill.getBillCode(), bill.getTotal(), splits,
                pending, bill.getItemsSubtotal(), bill.getDiscountAmount(), discount);
    }

    /** The one active discount, with applier and authorizer names resolved. */
    private DiscountView discountView(Long billId) {
        // Returns null when no discount is active. An applier whose user row is missing gets a
        // null name.
        return billDiscountRepository.findByBillIdAndRemovedAtIsNull(billId)
                .map(d -> {
                    // Both ids go through a single userNames call, which drops the null authorizer
                    // of a discount that needed no admin.
                    Map<String, String> names = userNames(Stream.of(d.getAppliedBy(), d.getAuthorizedBy()));
                    return new DiscountView(d.getType(), d.getValue(), d.getAmount(), d.getReason(),
                            d.getItemsNote(),
                            names.get(d.getAppliedBy()),
                            d.getAuthorizedBy() == null ? null : names.get(d.getAuthorizedBy()));
                })
                .orElse(null);
    }

    /**
     * Every payment must have a bill, since its session id, id and code are read. Refunded
     * defaults to zero, and the remaining amount is the payment minus refunds: 50.00 with 20.00
     * refunded leaves 30.00.
     */
    public List<PaymentResponse> toResponses(List<Payment> payments) {
        Map<String, TableRef> tableBySessionId = resolveTables(payments);
        Map<String, String> userNames = userNames(payments.stream().map(Payment::getProcessedBy));
        // One query for every payment's refunded total.
        Map<Long, BigDecimal> refundedByPayment = refundedByPayment(payments);
        return payments.stream()
                .map(p -> {
                    BigDecimal refunded = refundedByPayment.getOrDefault(p.getId(), BigDecimal.ZERO);
                    // Null when the session was not found under the tenant, which leaves both
                    // table fields null.
                    TableRef table = tableBySessionId.get(p.getBill().getSessionId());
                    return new PaymentResponse(
                            p.getId(), p.getBill().getId(),
                            p.getBill().getBillCode(), p.getParticipantName(), p.getAmount(),
                            p.getMethod().name(), p.getStatus().name(), p.getCreatedAt(),
                            refunded, p.getAmount().subtract(refunded),
                            table == null ? null : table.number(),
                            table == null ? null : table.label(),
                            // Unknown user ids fall back to the raw stored value.
                            p.getProcessedBy() == null
                                    ? null
                                    : userNames.getOrDefault(p.getProcessedBy(), p.getProcessedBy()),
                            p.getGatewayRef(), p.getRegisterSessionId());
                })
                .toList();
    }

    /** payment id → total refunded, fetched in one query. */
    private Map<Long, BigDecimal> refundedByPayment(List<Payment> payments) {
        if (payments.isEmpty()) {
            return Map.of();
        }
        List<Object[]> rows = refundRepository
                .sumsByPaymentIds(payments.stream().map(Payment::getId).toList());
        return rows.stream().collect(Collectors.toMap(r -> (Long) r[0], r -> (BigDecimal) r[1]));
    }

    /** userId → display name, resolved in one query. */
    private Map<String, String> userNames(Stream<String> userIds) {
        // Null ids are dropped and duplicates removed before the lookup. No ids means no query,
        // and ids without a user row are simply missing from the map.
        List<String> handlerIds = userIds.filter(Objects::nonNull).distinct().toList();
        return handlerIds.isEmpty()
                ? Map.of()
                : userRepository.findAllById(handlerIds).stream()
                .collect(Collectors.toMap(User::getId, User::getName));
    }

    /**
     * The tenant is taken from the first payment's bill, and every session in the list is looked
     * up under that tenant.
     */
    private Map<String, TableRef> resolveTables(List<Payment> payments) {
        if (payments.isEmpty()) {
            return Map.of();
        }
        return tablesBySession(payments.get(0).getBill().getTenantId(),
                payments.stream().map(p -> p.getBill().getSessionId()).toList());
    }

    /**
     * sessionId → table number and label. Counter sessions with a turn get a
     * counter label and no number; a table session gets a joined label only
     * when it has linked tables.
     */
    Map<String, TableRef> tablesBySession(UUID tenantId, List<String> sessionIds) {
        // Session ids are deduplicated before the tenant-scoped lookup. Sessions not found get no
        // entry in the result.
        Map<String, Session> sessionById = sessionIds.isEmpty()
                ? Map.of()
                : sessionRepository.findByTenantIdAndIdIn(tenantId, sessionIds.stream().distinct().toList())
                        .stream().collect(Collectors.toMap(Session::getId, session -> session));
        Set<UUID> tableIds = sessionById.values().stream()
                .map(Session::getTableId).filter(Objects::nonNull).collect(Collectors.toSet());
        // Table numbers are fetched in one query with the tenant id as the restaurant id. Tables
        // not found leave their sessions with a null number.
        Map<UUID, Integer> tableNumberByTableId = tableIds.isEmpty()
                ? Map.of()
                : diningTableRepository.findByRestaurantIdAndIdIn(tenantId, tableIds).stream()
                        .collect(Collectors.toMap(DiningTables::getId, DiningTables::getTableNumber));
        return sessionById.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> {
            Session session = e.getValue();
            // A counter session with a turn gets only an admin label and no table number.
            if (session.getChannel() == SessionChannel.COUNTER && session.getCounterTurn() != null) {
                return new TableRef(null, CounterLabels.adminLabel(session.getServiceType(), session.getCounterTurn()));
            }
            Integer number = session.getTableId() == null ? null : tableNumberByTableId.get(session.getTableId());
            List<Integer> linked = session.linkedTableNumbers();
            // A label needs both a resolved number and linked tables. Table 4 with linked tables
            // [5, 6] is labelled by TableLabels.joined(4, [5, 6]), while table 4 alone gets a null
            // label.
            String label = number != null && !linked.isEmpty()
                    ? TableLabels.joined(number, linked) : null;
            return new TableRef(number, label);
        }));
    }

    /**
     * Refunds come back in repository order. The refunder falls back to the raw stored id when no
     * user matches.
     */
    public List<RefundResponse> listRefunds(Long paymentId) {
        List<Refund> refunds = refundRepository.findByPaymentId(paymentId);
        Map<String, String> names = userNames(refunds.stream().map(Refund::getRefundedBy));
        return refunds.stream()
                .map(r -> new RefundResponse(r.getId(), r.getAmount(), r.getReason(),
                        names.getOrDefault(r.getRefundedBy(), r.getRefundedBy()),
                        r.getCreatedAt(), r.getCreditNoteCode()))
                .toList();
    }

    /** A payment's table, by number and by label. */
    record TableRef(Integer number, String label) {}
}
