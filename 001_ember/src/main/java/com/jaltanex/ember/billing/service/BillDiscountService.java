/*
 * Applies or removes the single active discount on an open bill and reprices the bill around it.
 * Both public methods start in lockDiscountableBill, which refuses bills that are not OPEN,
 * already have a CONFIRMED payment, or lack a tax rate or items subtotal. apply works out the
 * amount from the request type, asks for admin credentials when needsAdmin says so, and saves a
 * BillDiscount row. remove stamps the active row as removed instead of deleting it. Both end in
 * reprice, which also deletes pending digital payments and sends a message on the session topic.
 */
package com.jaltanex.ember.billing.service;

import com.jaltanex.ember.billing.dto.ApplyDiscountRequest;
import com.jaltanex.ember.billing.dto.BillDiscountChangedMessage;
import com.jaltanex.ember.billing.exception.DiscountNeedsAdminException;
import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillDiscount;
import com.jaltanex.ember.billing.model.BillSplit;
import com.jaltanex.ember.billing.model.BillStatus;
import com.jaltanex.ember.billing.model.DiscountType;
import com.jaltanex.ember.billing.model.Payment;
import com.jaltanex.ember.billing.model.PaymentMethod;
import com.jaltanex.ember.billing.model.PaymentStatus;
import com.jaltanex.ember.billing.repository.BillDiscountRepository;
import com.jaltanex.ember.billing.repository.BillRepository;
import com.jaltanex.ember.billing.repository.BillSplitRepository;
import com.jaltanex.ember.billing.repository.PaymentRepository;
import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.identity.exception.InvalidPinException;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.identity.service.PinVerificationService;
import com.jaltanex.ember.organization.service.BranchAccess;
import com.jaltanex.ember.session.model.OrderItem;
import com.jaltanex.ember.session.model.OrderItemStatus;
import com.jaltanex.ember.session.service.SessionService;
import com.jaltanex.ember.settings.service.SettingService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Waiter-entered discounts against a bill's order items, and their removal.
 * Every mutation holds the bill's row lock and rescales the splits to the new
 * total before the change is broadcast.
 */
@Service
@RequiredArgsConstructor
public class BillDiscountService {

    /**
     * Converts between a percentage and a fraction of the items subtotal, in both apply and
     * needsAdmin.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * Character cap for the courtesy item-name list kept in itemsNote; truncate cuts longer lists
     * at this length.
     */
    private static final int ITEMS_NOTE_MAX = 500;

    private final BillRepository billRepository;
    private final BillSplitRepository billSplitRepository;
    private final BillDiscountRepository billDiscountRepository;
    private final PaymentRepository paymentRepository;
    private final SessionService sessionService;
    private final SettingService settingService;
    private final UserRepository userRepository;
    private final PinVerificationService pinVerificationService;
    private final SimpMessagingTemplate messagingTemplate;
    private final BranchAccess branchAccess;

    /**
     * A bill holds at most one active discount, so a second apply fails until remove runs. For
     * every type the final amount is rounded to cents and never exceeds the items subtotal.
     */
    @Transactional
    public Bill apply(Long billId, ApplyDiscountRequest request, String waiterEmail) {
        Bill bill = lockDiscountableBill(billId);
        // The check runs only after lockDiscountableBill has taken the bill's lock.
        if (billDiscountRepository.findByBillIdAndRemovedAtIsNull(billId).isPresent()) {
            throw new IllegalStateException("Bill already has a discount; remove it first: " + billId);
        }
        BigDecimal items = bill.getItemsSubtotal();
        // A zero or negative subtotal is refused here, which also keeps the division in needsAdmin
        // from dividing by zero.
        if (items.signum() <= 0) {
            throw new IllegalArgumentException("Nothing to discount on bill " + billId);
        }

        String itemsNote = null;
        BigDecimal value;
        BigDecimal amount;
        switch (request.type()) {
            case PERCENT -> {
                value = positive(request.value());
                if (value.compareTo(HUNDRED) > 0) {
                    throw new IllegalArgumentException("A percentage discount cannot exceed 100%");
                }
                // For example, 15% of 45.50 gives 682.50 / 100 = 6.825, which HALF_UP rounds to
                // 6.83.
                amount = items.multiply(value).divide(HUNDRED, 2, RoundingMode.HALF_UP);
            }
            case AMOUNT -> {
                value = positive(request.value());
                // A fixed amount above the subtotal is capped. With 60 requested on 45.50 of
                // items, value stays 60 while amount becomes 45.50.
                amount = value.min(items);
            }
            case COURTESY -> {
                List<OrderItem> given = courtesyItems(bill, request.courtesyItemIds());
                // For a courtesy, value and amount are the same figure: the summed prices of the
                // chosen items, capped at the subtotal.
                value = amount = given.stream()
                        .map(OrderItem::getPrice)
                        .reduce(BigDecimal.ZERO, BigDecimal::add)
                        .min(items);
                // Item names are joined with ", " and cut to ITEMS_NOTE_MAX characters.
                itemsNote = truncate(given.stream().map(OrderItem::getName).collect(Collectors.joining(", ")));
            }
            default -> throw new IllegalArgumentException("Unknown discount type: " + request.type());
        }
        // Gives every branch two decimals. For example, a fixed amount of 5 becomes 5.00 before it
        // is stored or compared against the limit.
        amount = amount.setScale(2, RoundingMode.HALF_UP);

        // authorize throws when credentials are missing or wrong, so no discount row is saved.
        // authorizedBy stays null when no admin was needed.
        String authorizedBy = needsAdmin(request.type(), amount, items) ? authorize(request) : null;

        // The discount row is saved before reprice, so the bill totals and the stored discount
        // amount come from the same figure.
        billDiscountRepository.save(BillDiscount.builder()
                .bill(bill)
                .type(request.type())
                .value(value)
                .amount(amount)
                .reason(request.reason().trim())
                .itemsNote(itemsNote)
                .appliedBy(userId(waiterEmail))
                .authorizedBy(authorizedBy)
                .createdAt(LocalDateTime.now())
                .build());

        return reprice(bill, amount);
    }

    /**
     * Removal keeps the row and records removedBy and removedAt, then reprices with a zero
     * discount. A bill with no active discount gets ResourceNotFoundException.
     */
    @Transactional
    public Bill remove(Long billId, String waiterEmail) {
        Bill bill = lockDiscountableBill(billId);
        BillDiscount active = billDiscountRepository.findByBillIdAndRemovedAtIsNull(billId)
                .orElseThrow(() -> new ResourceNotFoundException("Bill has no active discount: " + billId));
        active.setRemovedBy(userId(waiterEmail));
        active.setRemovedAt(LocalDateTime.now());
        billDiscountRepository.save(active);
        return reprice(bill, BigDecimal.ZERO);
    }

    /**
     * Lock, check the bill is discountable, and hand it back. A bill with any
     * CONFIRMED payment is off-limits both for applying and for removing a
     * discount.
     */
    private Bill lockDiscountableBill(Long billId) {
        // findByIdForUpdate returns the bill under the lock that the status and payment checks
        // then rely on.
        Bill bill = billRepository.findByIdForUpdate(billId)
                .orElseThrow(() -> new ResourceNotFoundException("Bill not found: " + billId));
        if (bill.getStatus() != BillStatus.OPEN) {
            throw new IllegalStateException("Bill is not open: " + billId);
        }
        if (paymentRepository.existsByBillIdAndStatus(billId, PaymentStatus.CONFIRMED)) {
            throw new IllegalStateException(
                    "Cannot change the discount of a bill someone already paid: " + billId);
        }
        // reprice cannot run without these, because TaxBreakdown.of takes both the items subtotal
        // and the tax rate.
        if (bill.getTaxRate() == null || bill.getItemsSubtotal() == null) {
            throw new IllegalStateException("Bill was issued before discounts existed: " + billId);
        }
        return bill;
    }

    /**
     * Keeps only session items in DELIVERED or READY state whose id was requested. The count check
     * fails when any requested id is unknown, belongs to another session, or is in another state.
     * Repeated ids count once: [a, a, b] passes when a and b are both billed.
     */
    private List<OrderItem> courtesyItems(Bill bill, List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("A courtesy needs at least one item");
        }
        List<OrderItem> billed = sessionService.findById(bill.getSessionId()).getItems().stream()
                .filter(i -> i.getStatus() == OrderItemStatus.DELIVERED
                        || i.getStatus() == OrderItemStatus.READY)
                .filter(i -> ids.contains(i.getId()))
                .toList();
        if (billed.size() != ids.stream().distinct().count()) {
            throw new IllegalArgumentException(
                    "Courtesy items must be items billed on this bill");
        }
        return billed;
    }

    // The waiter limit is read from the live settings at decision time.
    private boolean needsAdmin(DiscountType type, BigDecimal amount, BigDecimal items) {
        // A courtesy always needs an admin, whatever its size.
        if (type == DiscountType.COURTESY) {
            return true;
        }
        Double limit = settingService.getSettings(TenantContextHolder.requireTenantId())
                .getPayload().getBilling().getMaxWaiterDiscountPercent();
        // When no limit is set it counts as 0%, so any positive discount needs an admin.
        BigDecimal limitPercent = limit == null ? BigDecimal.ZERO : BigDecimal.valueOf(limit);
        // For example, 6.83 off 45.50 gives 683.00 / 45.50 = 15.0110. Against a 15% limit that is
        // greater, so an admin is needed.
        BigDecimal percent = amount.multiply(HUNDRED).divide(items, 4, RoundingMode.HALF_UP);
        return percent.compareTo(limitPercent) > 0;
    }

    /** Email + PIN of an admin who may act in the current tenant. */
    private String authorize(ApplyDiscountRequest request) {
        // Missing credentials raise DiscountNeedsAdminException. An unknown email, a non-ADMIN
        // role, or an admin who may not act in this tenant all raise InvalidPinException.
        if (isBlank(request.authorizerEmail()) || isBlank(request.authorizerPin())) {
            throw new DiscountNeedsAdminException();
        }
        User admin = userRepository.findByEmail(request.authorizerEmail().trim())
                .orElseThrow(InvalidPinException::new);
        UUID tenantId = TenantContextHolder.requireTenantId();
        if (admin.getRole() != Role.ADMIN || !branchAccess.mayActIn(admin, tenantId)) {
            throw new InvalidPinException();
        }
        // The PIN is checked against the stored user's email rather than the request's raw text,
        // and the admin's id is returned for authorizedBy.
        pinVerificationService.verify(admin.getEmail(), request.authorizerPin());
        return admin.getId();
    }

    /**
     * Re-write the bill and its splits together, drop pending digital
     * payments, then notify the session's phones.
     */
    private Bill reprice(Bill bill, BigDecimal discount) {
        // A null taxIncluded flag is treated as false.
        TaxBreakdown breakdown = TaxBreakdown.of(
                bill.getItemsSubtotal(), discount, bill.getTaxRate(),
                Boolean.TRUE.equals(bill.getTaxIncluded()));
        bill.setDiscountAmount(breakdown.discountAmount());
        bill.setSubtotal(breakdown.subtotal());
        bill.setTaxAmount(breakdown.taxAmount());
        bill.setTotal(breakdown.total());
        // The bill is saved first, and the broadcast below carries this saved instance.
        Bill saved = billRepository.save(bill);

        List<BillSplit> splits = billSplitRepository.findByBillId(bill.getId());
        // Splits are resized to the new total in memory and then persisted together.
        SplitRescaler.rescale(splits, breakdown.total());
        billSplitRepository.saveAll(splits);

        // Only pending digital rows are dropped; pending cash rows are kept.
        List<Payment> stalePendingDigital = paymentRepository.findByBillId(bill.getId()).stream()
                .filter(p -> p.getMethod() == PaymentMethod.DIGITAL && p.getStatus() == PaymentStatus.PENDING)
                .toList();
        // CONFIRMED payments cannot reach this point, because lockDiscountableBill refused such
        // bills.
        if (!stalePendingDigital.isEmpty()) {
            paymentRepository.deleteAll(stalePendingDigital);
        }

        // Subscribers of /topic/session/{sessionId} receive the repriced bill together with the
        // rescaled splits.
        messagingTemplate.convertAndSend(
                "/topic/session/" + bill.getSessionId(), BillDiscountChangedMessage.of(saved, splits));
        return saved;
    }

    /**
     * Resolves the acting waiter's email to a user id. An unknown email raises
     * ResourceNotFoundException.
     */
    private String userId(String email) {
        return userRepository.findByEmail(email)
                .map(User::getId)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + email));
    }

    /**
     * Null, zero or negative values are rejected for the PERCENT and AMOUNT types.
     */
    private static BigDecimal positive(BigDecimal value) {
        if (value == null || value.signum() <= 0) {
            throw new IllegalArgumentException("Discount value must be positive");
        }
        return value;
    }

    private static String truncate(String note) {
        return note.length() <= ITEMS_NOTE_MAX ? note : note.substring(0, ITEMS_NOTE_MAX);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
