package com.jaltanex.ember.counter.service;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillStatus;
import com.jaltanex.ember.billing.model.Payment;
import com.jaltanex.ember.billing.repository.BillRepository;
import com.jaltanex.ember.billing.repository.PaymentRepository;
import com.jaltanex.ember.billing.service.BillingService;
import com.jaltanex.ember.billing.service.PaymentService;
import com.jaltanex.ember.cashregister.model.CashShift;
import com.jaltanex.ember.cashregister.model.CashShiftStatus;
import com.jaltanex.ember.cashregister.model.RegisterSession;
import com.jaltanex.ember.cashregister.model.RegisterSessionStatus;
import com.jaltanex.ember.cashregister.repository.CashShiftRepository;
import com.jaltanex.ember.cashregister.repository.RegisterSessionRepository;
import com.jaltanex.ember.counter.dto.CounterItemRequest;
import com.jaltanex.ember.counter.dto.CounterQuoteResponse;
import com.jaltanex.ember.counter.dto.CounterSaleRequest;
import com.jaltanex.ember.counter.dto.CounterSaleResponse;
import com.jaltanex.ember.counter.exception.CounterSaleBlockedException;
import com.jaltanex.ember.kitchen.model.KitchenOrder;
import com.jaltanex.ember.kitchen.repository.KitchenOrderRepository;
import com.jaltanex.ember.session.dto.CounterLine;
import com.jaltanex.ember.session.model.OrderItem;
import com.jaltanex.ember.session.model.Session;
import com.jaltanex.ember.session.repository.SessionRepository;
import com.jaltanex.ember.session.service.CounterSessionService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Orchestrates the counter sale flow: sells at the counter atomically and
 * generates the Bill automatically because the cashier has already taken the
 * payment — no Payment row is saved without its Bill.
 *
 * <p>Every sale runs inside a single transaction that opens a counter session
 * tagged with its counter turn, charges the prices through the shared
 * {@link BillingService} / {@link PaymentService} cores, and hands the items to
 * the kitchen. If any step fails the whole sale rolls back. The caller's
 * register is also locked for the duration, so only one sale per register can
 * be in flight.
 */
@Service
@RequiredArgsConstructor
public class CounterSaleService {

    /** Session guestName (and kitchen seat) for an anonymous counter sale. */
    static final String DEFAULT_SEAT = "Mostrador";

    private final CashShiftRepository cashShiftRepository;
    private final RegisterSessionRepository registerRepository;
    private final SessionRepository sessionRepository;
    private final CounterSessionService counterSessionService;
    private final BillingService billingService;
    private final PaymentService paymentService;
    private final CounterTurnService counterTurnService;
    private final KitchenOrderRepository kitchenOrderRepository;
    private final BillRepository billRepository;
    private final PaymentRepository paymentRepository;

    /**
     * Read-only quote for the register screen: the subtotal of the priced lines
     * and the total it charges, computed through {@code BillingService#totalFor}
     * like the sale itself. The cash-sufficiency check is left to the sale, so
     * the screen shows only the arithmetic — never a rejection.
     */
    @Transactional(readOnly = true)
    public CounterQuoteResponse quote(final List<CounterItemRequest> items) {
        // Same pricing path as create(), so the quote and the sale total agree for identical
        // lines.
        final BigDecimal subtotal = subtotalOf(
                counterSessionService.buildCounterItems(toLines(items),
                        DEFAULT_SEAT));
        return new CounterQuoteResponse(subtotal,
                billingService.totalFor(subtotal));
    }

    @Transactional
    public CounterSaleResponse create(final UUID tenantId,
                                      final String userId,
                                      final String email,
                                      final CounterSaleRequest request) {
        // A sale needs the tenant's open cash shift and the caller's own open register within it;
        // either missing blocks the sale before any lock or write.
        final CashShift shift = cashShiftRepository
                .findByTenantIdAndStatus(tenantId, CashShiftStatus.OPEN)
                .orElseThrow(() -> new CounterSaleBlockedException(
                        "NO_OPEN_SHIFT",
                        "There is no open cash shift; the accountant has to open it first"));
        final RegisterSession register = registerRepository
                .findFirstByCashShiftIdAndOperatorIdAndStatus(
                        shift.getId(), userId, RegisterSessionStatus.OPEN)
                .orElseThrow(() -> new CounterSaleBlockedException(
                        "NO_OPEN_REGISTER",
                        "Open your register before selling at the counter"));

        // One counter sale per register at a time: this row lock is held until
        // commit, so it serializes retries on the same drawer.
        registerRepository.findByIdForUpdate(register.getId());

        // Checked after the register lock, so two retries with the same key cannot both miss the
        // existing session and sell twice.
        final Optional<Session> already = sessionRepository
                .findByTenantIdAndIdempotencyKey(tenantId,
                        request.idempotencyKey());
        if (already.isPresent()) {
            // A replay echoes the cash from this request, so its change is computed against the
            // stored bill total, not the original tender.
            return replay(tenantId, already.get(), request.cashReceived());
        }

        // A null or blank name means an anonymous sale: the seat falls back to DEFAULT_SEAT and
        // customerName stays null.
        final String customerName = request.customerName() != null
                && !request.customerName().isBlank()
                ? request.customerName().trim() : null;
        final String seatName = customerName != null ? customerName : DEFAULT_SEAT;
        // A missing takeaway flag counts as takeaway; only an explicit false marks the sale as not
        // takeaway.
        final boolean takeaway = request.takeaway() == null
                || request.takeaway();

        // Price BEFORE any write so a bad line fails fast and no counter number
        // is burned on a sale that will not happen.
        final List<OrderItem> items = counterSessionService.buildCounterItems(
                toLines(request.items()), seatName);
        final BigDecimal total = billingService
                .totalFor(subtotalOf(items));
        // Cash equal to the total is accepted; change is then zero. Example: total 12.50 with
        // 20.00 received returns 7.50.
        if (request.cashReceived().compareTo(total) < 0) {
            throw new CounterSaleBlockedException(
                    "CASH_NOT_ENOUGH",
                    "The cash received (" + request.cashReceived()
                            + ") is below the total (" + total + ")");
        }

        // Taken only after pricing and the cash check pass, and inside this transaction, so a
        // rollback releases the number with the sale.
        final int turn = counterTurnService.next(tenantId);
        final Session session = counterSessionService.createCounterSession(
                tenantId, userId, seatName, takeaway, turn, customerName,
                request.idempotencyKey(), items);
        // The bill is computed from the stored session, and its total is what gets charged and
        // used for change, not the pre-check total.
        final Bill bill = billingService.calculateCounterBill(session.getId());
        final Payment payment = paymentService.registerPhysicalPayment(
                bill.getId(), seatName, bill.getTotal(), email, register.getId());
        // Sent last, after bill and payment exist, so a failure in any earlier step leaves nothing
        // for the kitchen.
        counterSessionService.sendCounterItemsToKitchen(session);

        return new CounterSaleResponse(
                session.getId(),
                bill.getId(),
                bill.getBillCode(),
                kitchenCodeOf(tenantId, session.getId()),
                turn,
                session.getServiceType().name(),
                bill.getTotal(),
                request.cashReceived(),
                request.cashReceived().subtract(bill.getTotal()),
                payment.getId());
    }

    /** An already-registered idempotency key replays the original outcome. */
    private CounterSaleResponse replay(final UUID tenantId,
                                       final Session session,
                                       final BigDecimal cashReceived) {
        // The non-voided bill is looked up; a session without one breaks the rule that every
        // counter sale has its bill.
        final Bill bill = billRepository
                .findBySessionIdAndStatusNot(session.getId(), BillStatus.VOIDED)
                .orElseThrow(() -> new IllegalStateException(
                        "Counter sale without a bill: " + session.getId()));
        // Only the first payment on the bill is reported; with none, the payment id is null.
        final Long paymentId = paymentRepository.findByBillId(bill.getId())
                .stream().findFirst().map(Payment::getId).orElse(null);
        return new CounterSaleResponse(
                session.getId(),
                bill.getId(),
                bill.getBillCode(),
                kitchenCodeOf(tenantId, session.getId()),
                session.getCounterTurn(),
                session.getServiceType().name(),
                bill.getTotal(),
                cashReceived,
                cashReceived.subtract(bill.getTotal()),
                paymentId);
    }

    /**
     * Null when the session has no kitchen order.
     */
    private String kitchenCodeOf(final UUID tenantId,
                                 final String sessionId) {
        return kitchenOrderRepository
                .findByTenantIdAndSessionId(tenantId, sessionId)
                .map(KitchenOrder::getTicketCode)
                .orElse(null);
    }

    /**
     * An empty item list gives a subtotal of zero.
     */
    private static BigDecimal subtotalOf(final List<OrderItem> items) {
        return items.stream()
                .map(OrderItem::getPrice)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static List<CounterLine> toLines(final List<CounterItemRequest> items) {
        return items.stream()
                .map(i -> new CounterLine(
                        i.menuItemId(), i.selectedOptionIds(), i.quantity()))
                .toList();
    }
}
