package com.jaltanex.ember.cashregister.service;

import com.jaltanex.ember.billing.repository.PaymentRepository;
import com.jaltanex.ember.cashregister.dto.CashMovementResponse;
import com.jaltanex.ember.cashregister.dto.RegisterOperatorResponse;
import com.jaltanex.ember.cashregister.dto.RegisterResponse;
import com.jaltanex.ember.cashregister.event.CashMovementRecorded;
import com.jaltanex.ember.cashregister.event.RegisterChanged;
import com.jaltanex.ember.cashregister.exception.CashShiftOverdueException;
import com.jaltanex.ember.cashregister.model.CashMovement;
import com.jaltanex.ember.cashregister.model.CashMovementType;
import com.jaltanex.ember.cashregister.model.CashShift;
import com.jaltanex.ember.cashregister.model.CashShiftStatus;
import com.jaltanex.ember.cashregister.model.DenominationCount;
import com.jaltanex.ember.cashregister.model.RegisterSession;
import com.jaltanex.ember.cashregister.model.RegisterSessionStatus;
import com.jaltanex.ember.cashregister.model.TransferDirection;
import com.jaltanex.ember.cashregister.repository.CashMovementRepository;
import com.jaltanex.ember.cashregister.repository.CashShiftRepository;
import com.jaltanex.ember.cashregister.repository.RegisterSessionRepository;
import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.identity.service.PinVerificationService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The registers (cajas) of a cash shift: preparing them ({@link #prepare}), opening by PIN
 * verification ({@link #open}), growing the register count ({@link #raiseCount}), cancelling a
 * prepared assignment ({@link #cancel}), closing ({@link #close}) and force-closing
 * ({@link #forceClose}) them, moving cash between an open register and the main drawer
 * ({@link #transfer}), and building their responses.
 */
@Service
@RequiredArgsConstructor
public class RegisterService {

    /** How many registers one shift may have. The count only grows, up to this cap. */
    public static final int MAX_REGISTERS = 10;

    /** The two statuses "live" for one register slot: a prepared assignment and an open one. */
    static final List<RegisterSessionStatus> LIVE =
            List.of(RegisterSessionStatus.PREPARED, RegisterSessionStatus.OPEN);

    private final CashShiftRepository cashShiftRepository;
    private final RegisterSessionRepository registerRepository;
    private final CashMovementRepository movementRepository;
    private final PaymentRepository paymentRepository; // cash sales per register
    private final UserRepository userRepository;
    private final PinVerificationService pinVerificationService;
    private final CashShiftDeadlineService deadlineService; // overdue gate on opens and transfers
    private final ApplicationEventPublisher eventPublisher;

    /**
     * A manager prepares one register: assigns an operator and an opening float and — for a
     * positive float — records the matching CASH_OUT on the main drawer, attributed to the
     * preparing manager. Zero-float preparations emit no movement.
     *
     * @throws ResourceNotFoundException if the shift or the assigned operator does not exist
     * @throws IllegalStateException if the shift is not open, the slot is already prepared or open,
     *     or the operator already has a live register in the same shift
     * @throws IllegalArgumentException if {@code slot} is outside the shift's count,
     *     {@code openingFloat} is null or negative, or the operator is not an active waiter of
     *     this tenant
     */
    @Transactional
    public RegisterSession prepare(UUID tenantId, Long shiftId, String preparedBy,
                                   int slot, BigDecimal openingFloat, String assignedOperatorId) {
        // Locking the shift row first serializes every register operation of this shift, so the
        // slot and operator checks below cannot race with a concurrent prepare, cancel or count
        // change.
        CashShift shift = lockOpenShift(shiftId);
        // Slots are 1-based: with a register count of 3, only slots 1, 2 and 3 are accepted; a
        // later raiseCount opens higher slots.
        if (slot < 1 || slot > shift.getRegisterCount()) {
            throw new IllegalArgumentException("Register " + slot + " is outside the "
                    + shift.getRegisterCount() + " register(s) of this shift");
        }
        // Zero is allowed and means a register with no float; a null float is rejected here rather
        // than failing later on signum or add.
        if (openingFloat == null || openingFloat.signum() < 0) {
            throw new IllegalArgumentException("The opening float cannot be negative");
        }
        requireAssignableOperator(tenantId, assignedOperatorId);

        // Only PREPARED and OPEN rows occupy a slot, so a cancelled or closed register frees its
        // slot for a fresh preparation.
        if (registerRepository.existsByCashShiftIdAndSlotAndStatusIn(shiftId, slot, LIVE)) {
            throw new IllegalStateException("Register " + slot + " is already prepared or open");
        }
        // One live assignment per operator per shift; mineFor relies on this when it takes the
        // first live row for a user.
        if (registerRepository.existsByCashShiftIdAndAssignedOperatorIdAndStatusIn(
                shiftId, assignedOperatorId, LIVE)) {
            throw new IllegalStateException("That operator already has a register in this shift");
        }

        RegisterSession register = registerRepository.save(RegisterSession.builder()
                .cashShiftId(shiftId)
                .slot(slot)
                .status(RegisterSessionStatus.PREPARED)
                .assignedOperatorId(assignedOperatorId)
                .openingFloat(openingFloat)
                .preparedBy(preparedBy)
                .preparedAt(LocalDateTime.now())
                .build());

        // The float physically leaves the main drawer now, so a float of 50 records a 50 CASH_OUT
        // on the main drawer; cancel and close later bring cash back with CASH_IN legs.
        if (openingFloat.signum() > 0) {
            movementRepository.save(mainMovement(shiftId, CashMovementType.CASH_OUT, openingFloat,
                    "Fondo Caja " + slot, preparedBy, UUID.randomUUID()));
            // Emitted only when a movement was written, so listeners of CashMovementRecorded never
            // see an event without a ledger change.
            eventPublisher.publishEvent(new CashMovementRecorded(tenantId, shiftId));
        }
        publish(tenantId, shiftId, register.getId(), "PREPARED");
        return register;
    }

    /**
     * Opens a PREPARED register by PIN verification; the counted float must match the assigned
     * float. Only the assigned operator may open it.
     *
     * @throws ResourceNotFoundException if the shift does not exist or {@code registerId} is not a
     *     register of it
     * @throws com.jaltanex.ember.cashregister.exception.CashShiftOverdueException if the shift is
     *     overdue (checked before the PIN)
     * @throws IllegalStateException if the shift is not open, the register is not PREPARED, or the
     *     caller already has an open register in this shift
     * @throws AccessDeniedException if the caller is not the assigned operator
     * @throws IllegalArgumentException if {@code countedFloat} differs from the assigned float
     *     (checked after the PIN check)
     */
    @Transactional
    public RegisterSession open(UUID tenantId, Long shiftId, Long registerId, String userId, String email,
                                String secret, BigDecimal countedFloat, List<DenominationCount> breakdown) {
        // The shift lock is taken before the register lock here and in every other path, keeping
        // one lock order across methods.
        CashShift shift = lockOpenShift(shiftId);
        // Checked before the PIN so an overdue shift never burns an attempt.
        if (deadlineService.isOverdue(shift, LocalDateTime.now())) {
            throw new CashShiftOverdueException("Cash shift is overdue; prolong or close it before "
                    + "opening a register");
        }
        RegisterSession register = lockRegister(shiftId, registerId);
        // Opening twice, or opening a cancelled or closed register, is refused before any PIN
        // attempt is spent.
        if (register.getStatus() != RegisterSessionStatus.PREPARED) {
            throw new IllegalStateException("Register is not waiting to be opened: " + registerId);
        }
        // The assignee is compared, not the operator field, which stays null until this method
        // sets it.
        if (!userId.equals(register.getAssignedOperatorId())) {
            // Only the assignee may open it.
            throw new AccessDeniedException("This register is assigned to another operator");
        }
        if (registerRepository.findFirstByCashShiftIdAndOperatorIdAndStatus(
                shiftId, userId, RegisterSessionStatus.OPEN).isPresent()) {
            // Checked before the PIN so a busted invariant burns no attempt.
            throw new IllegalStateException("You already have an open register in this shift");
        }

        // Runs only after all state and ownership checks, so a failed verification is the only
        // thing that reaches it from a wrong caller.
        pinVerificationService.verify(email, secret);

        // compareTo rather than equals, so 50 and 50.00 match despite differing BigDecimal scales.
        if (countedFloat == null || countedFloat.compareTo(register.getOpeningFloat()) != 0) {
            throw new IllegalArgumentException("Counted float " + countedFloat + " differs from the "
                    + "assigned float " + register.getOpeningFloat() + "; ask the accountant to check it");
        }
        // The denomination breakdown must add up to the counted float, using the shift's exchange
        // rate for any foreign notes.
        DenominationBreakdowns.validate(breakdown, countedFloat, shift.getExchangeRate(), "Opening float");

        register.setStatus(RegisterSessionStatus.OPEN);
        // The operator is set only on open; close checks the caller against this field, not
        // against the assignee.
        register.setOperatorId(userId);
        register.setOpenedAt(LocalDateTime.now());
        register.setOpeningBreakdown(breakdown);
        RegisterSession saved = registerRepository.save(register);
        publish(tenantId, shiftId, registerId, "OPENED");
        return saved;
    }

    /**
     * A manager withdraws a PREPARED assignment before its operator opens it: the float comes back
     * to the main drawer and the assignment is freed (so the one-per-operator check stops counting
     * it).
     *
     * @throws ResourceNotFoundException if the shift does not exist or {@code registerId} is not a
     *     register of it
     * @throws IllegalStateException if the shift is not open, or the register is not PREPARED
     */
    @Transactional
    public RegisterSession cancel(UUID tenantId, Long shiftId, Long registerId, String userId) {
        lockOpenShift(shiftId);
        // Locked so a concurrent open cannot turn the register OPEN between this status check and
        // the cancellation.
        RegisterSession register = lockRegister(shiftId, registerId);
        if (register.getStatus() != RegisterSessionStatus.PREPARED) {
            throw new IllegalStateException("Only a prepared register can be cancelled: " + registerId);
        }
        register.setStatus(RegisterSessionStatus.CANCELLED);
        register.setClosedAt(LocalDateTime.now());
        register.setClosedBy(userId);
        RegisterSession saved = registerRepository.save(register);

        // Returns exactly the float taken out in prepare, so a cancelled register nets to zero on
        // the main drawer.
        if (register.getOpeningFloat().signum() > 0) {
            // Names the cancelled register by slot, like the prepare leg names the prepared one.
            movementRepository.save(mainMovement(shiftId, CashMovementType.CASH_IN,
                    register.getOpeningFloat(), "Cancelación Caja " + register.getSlot(), userId,
                    UUID.randomUUID()));
            eventPublisher.publishEvent(new CashMovementRecorded(tenantId, shiftId));
        }
        publish(tenantId, shiftId, registerId, "CANCELLED");
        return saved;
    }

    /**
     * A manager grows the shift's register count. The count never shrinks, and is capped at
     * {@link #MAX_REGISTERS}.
     *
     * @throws ResourceNotFoundException if the shift does not exist
     * @throws IllegalStateException if the shift is not open
     * @throws IllegalArgumentException if {@code newCount} is below the shift's current count or
     *     above {@link #MAX_REGISTERS}
     */
    @Transactional
    public CashShift raiseCount(UUID tenantId, Long shiftId, int newCount) {
        CashShift shift = lockOpenShift(shiftId);
        // Equal to the current count is accepted and just republishes; a lower count is refused so
        // existing slots never fall outside the range.
        if (newCount < shift.getRegisterCount() || newCount > MAX_REGISTERS) {
            throw new IllegalArgumentException("The register count can only grow, up to " + MAX_REGISTERS);
        }
        shift.setRegisterCount(newCount);
        CashShift saved = cashShiftRepository.save(shift);
        publish(tenantId, shiftId, null, "COUNT_RAISED");
        return saved;
    }

    /**
     * The operator closes their own register: the counted cash is settled against the expected
     * cash and the variance is stamped onto the register.
     *
     * @throws AccessDeniedException if the caller is not the operator who opened this register
     * @throws IllegalStateException if the shift is not open or the register is not OPEN
     * @throws IllegalArgumentException if {@code countedCash} is null or negative
     */
    @Transactional
    public RegisterSession close(UUID tenantId, Long shiftId, Long registerId, String userId,
                                 BigDecimal countedCash, List<DenominationCount> breakdown, String notes) {
        CashShift shift = lockOpenShift(shiftId);
        RegisterSession register = lockOpenRegister(shiftId, registerId);
        // Compared against the operator recorded at open; the accountant path uses forceClose
        // instead, which skips this check.
        if (!userId.equals(register.getOperatorId())) {
            throw new AccessDeniedException("Only the operator of this register can close it");
        }
        return finishClose(tenantId, shiftId, register, userId,
                countedCash, breakdown, shift.getExchangeRate(), notes, false);
    }

    /**
     * The accountant settles an open register on the operator's behalf — the same settlement as
     * {@link #close}, stamped with the force-close flag, the accountant as closer, and a mandatory
     * note.
     *
     * @throws ResourceNotFoundException if the shift does not exist or {@code registerId} is not a
     *     register of it
     * @throws IllegalStateException if the shift is not open or the register is not OPEN
     * @throws IllegalArgumentException if {@code notes} is blank, or {@code countedCash} is null or
     *     negative
     */
    @Transactional
    public RegisterSession forceClose(UUID tenantId, Long shiftId, Long registerId, String accountantId,
                                      BigDecimal countedCash, List<DenominationCount> breakdown, String notes) {
        // Checked before any lock so a request without a note fails without touching the shift.
        if (notes == null || notes.isBlank()) {
            // A force-close is accountability by definition: the note is not decorative.
            throw new IllegalArgumentException("A note is required to force-close a register");
        }
        CashShift shift = lockOpenShift(shiftId);
        RegisterSession register = lockOpenRegister(shiftId, registerId);
        return finishClose(tenantId, shiftId, register, accountantId,
                countedCash, breakdown, shift.getExchangeRate(), notes.trim(), true);
    }

    /**
     * Moves cash between an OPEN register and the main drawer. Two legs — one on the register, one
     * on the main drawer, in opposite directions — share one transfer id. Cash taken out of a
     * register cannot exceed what it should hold.
     *
     * @throws ResourceNotFoundException if the shift does not exist or {@code registerId} is not a
     *     register of it
     * @throws com.jaltanex.ember.cashregister.exception.CashShiftOverdueException if the shift is
     *     overdue
     * @throws IllegalStateException if the shift is not open, or the register is not OPEN
     * @throws IllegalArgumentException if {@code amount} is not positive, {@code reason} is blank,
     *     or a transfer out of the register exceeds its expected cash
     */
    @Transactional
    public void transfer(UUID tenantId, Long shiftId, Long registerId, String userId,
                         TransferDirection direction, BigDecimal amount, String reason) {
        CashShift shift = lockOpenShift(shiftId);
        // Same overdue gate as open, applied before the register lock so an overdue shift refuses
        // every transfer direction.
        if (deadlineService.isOverdue(shift, LocalDateTime.now())) {
            throw new CashShiftOverdueException("Cash shift is overdue; prolong or close it before "
                    + "moving cash between registers");
        }
        RegisterSession register = lockOpenRegister(shiftId, registerId);
        // Zero and negatives are refused so direction alone decides which side gains cash.
        if (amount == null || amount.signum() <= 0) {
            throw new IllegalArgumentException("The transfer amount must be positive");
        }
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("A reason is required for a transfer");
        }
        if (direction == TransferDirection.FROM_REGISTER) {
            // Uses the live expected cash: with float 50, 30 in, 10 out and 20 in sales, at most
            // 90 may leave the register.
            BigDecimal held = currentExpected(register);
            if (amount.compareTo(held) > 0) {
                throw new IllegalArgumentException("The transfer of " + amount
                        + " exceeds the cash this register should hold (" + held + ")");
            }
        }

        // Both legs share this id so the pair can be matched as one transfer in the ledger.
        UUID transferId = UUID.randomUUID();
        // Both legs of one move share one label, naming the register by slot.
        String label = reason.trim() + " (Caja " + register.getSlot() + ")";
        boolean outOfRegister = direction == TransferDirection.FROM_REGISTER;
        // Register leg: FROM_REGISTER is a CASH_OUT here and a CASH_IN on the main drawer, so the
        // two legs always cancel across the shift.
        movementRepository.save(movement(shiftId, registerId,
                outOfRegister ? CashMovementType.CASH_OUT : CashMovementType.CASH_IN,
                amount, label, userId, transferId));
        // A null register id puts this leg on the main drawer, the mirror of the one above.
        movementRepository.save(movement(shiftId, null,
                outOfRegister ? CashMovementType.CASH_IN : CashMovementType.CASH_OUT,
                amount, label, userId, transferId));

        eventPublisher.publishEvent(new CashMovementRecorded(tenantId, shiftId));
        publish(tenantId, shiftId, registerId, "TRANSFER");
    }

    /**
     * A register's expected cash right now: its opening float, plus its cash in, minus its cash
     * out, plus its confirmed physical payments.
     */
    BigDecimal currentExpected(RegisterSession register) {
        // Same formula as finishClose and the live branch of toResponse; all three must change
        // together.
        return register.getOpeningFloat()
                .add(movementRepository.sumRegisterCashIn(register.getId()))
                .subtract(movementRepository.sumRegisterCashOut(register.getId()))
                .add(paymentRepository.sumConfirmedPhysicalForRegister(register.getId()));
    }

    /**
     * Locks a register that must be OPEN — not cancelled, closed, or a not-yet-opened PREPARED
     * slot — so no cash move or close can target a register that is not moving money.
     */
    private RegisterSession lockOpenRegister(Long shiftId, Long registerId) {
        RegisterSession register = lockRegister(shiftId, registerId);
        // A PREPARED register is refused too, since no cash has reached it yet apart from its
        // float.
        if (register.getStatus() != RegisterSessionStatus.OPEN) {
            throw new IllegalStateException("Register is not open: " + registerId);
        }
        return register;
    }

    /**
     * The shared settlement tail of {@link #close} and {@link #forceClose}: the breakdown check,
     * the ledger freeze onto the register, and the counted cash going back to the main drawer.
     * {@code forceCloseFlag} stamps the register as force-closed; {@code closedBy} is always
     * {@code userId}, the settler.
     */
    private RegisterSession finishClose(UUID tenantId, Long shiftId, RegisterSession register,
                                        String userId, BigDecimal countedCash,
                                        List<DenominationCount> breakdown, BigDecimal exchangeRate,
                                        String notes, boolean forceCloseFlag) {
        // Zero counted cash is allowed and then writes no return movement below.
        if (countedCash == null || countedCash.signum() < 0) {
            throw new IllegalArgumentException("The counted cash cannot be negative");
        }
        // Validated before any state changes, so a bad breakdown leaves the register OPEN.
        DenominationBreakdowns.validate(breakdown, countedCash, exchangeRate, "Counted cash");
        // Ledger freeze — read live, while the status is still OPEN.
        BigDecimal sales = paymentRepository.sumConfirmedPhysicalForRegister(register.getId());
        // Read before the status flips, while the register is still OPEN and the sums are final
        // under the held locks.
        BigDecimal in = movementRepository.sumRegisterCashIn(register.getId());
        BigDecimal out = movementRepository.sumRegisterCashOut(register.getId());
        // Worked example: float 50 plus 30 in minus 10 out plus 20 sales gives 90; counted 85
        // stamps a variance of −5.
        BigDecimal expected = register.getOpeningFloat().add(in).subtract(out).add(sales);

        register.setStatus(RegisterSessionStatus.CLOSED);
        register.setClosedAt(LocalDateTime.now());
        register.setClosedBy(userId);
        register.setForceClosed(forceCloseFlag);
        // A blank note from a normal close is stored as null rather than as whitespace.
        register.setCloseNotes(notes != null && !notes.isBlank()
                ? notes.trim() : null);
        register.setExpectedCash(expected);
        register.setCountedCash(countedCash);
        register.setVariance(countedCash.subtract(expected));
        register.setClosingBreakdown(breakdown);
        // These frozen totals are what toResponse shows once the register is no longer live.
        register.setTotalCashSales(sales);
        register.setTotalCashIn(in);
        register.setTotalCashOut(out);
        RegisterSession saved = registerRepository.save(register);

        // The counted cash goes back to the main drawer.
        if (countedCash.signum() > 0) {
            // The counted amount, not the expected one, returns to the main drawer, so any
            // variance stays visible in the main drawer balance.
            movementRepository.save(mainMovement(shiftId, CashMovementType.CASH_IN, countedCash,
                    // Names the register by slot (the prepare/cancel legs do too).
                    "Cierre Caja " + register.getSlot(), userId, UUID.randomUUID()));
            eventPublisher.publishEvent(new CashMovementRecorded(tenantId, shiftId));
        }
        // The event kind distinguishes a forced close from the operator's own close.
        publish(tenantId, shiftId, register.getId(), forceCloseFlag ? "FORCE_CLOSED" : "CLOSED");
        return saved;
    }

    /**
     * Every register of the shift, prepared/open/closed alike (cancelled included), ordered by
     * slot. PREPARED and OPEN rows get live per-register reads; the others show their frozen
     * figures.
     */
    @Transactional(readOnly = true)
    public List<RegisterResponse> responsesFor(Long shiftId) {
        return toResponses(registerRepository.findByCashShiftIdOrderBySlotAscIdAsc(shiftId));
    }

    /** One register's response, built on the same path as {@link #responsesFor}. */
    @Transactional(readOnly = true)
    public RegisterResponse toResponse(RegisterSession register) {
        // Goes through the batched path so a single register gets the same name resolution and
        // live/frozen choice.
        return toResponses(List.of(register)).get(0);
    }

    /**
     * The operator's own register: their live assignment (PREPARED or OPEN) in the tenant's open
     * shift, or empty.
     */
    @Transactional(readOnly = true)
    public Optional<RegisterResponse> mineFor(UUID tenantId, String userId) {
        // Without an open shift for the tenant the result is empty; so is an operator with no live
        // assignment.
        return cashShiftRepository.findByTenantIdAndStatus(tenantId, CashShiftStatus.OPEN)
                .flatMap(shift -> registerRepository.findFirstByCashShiftIdAndAssignedOperatorIdAndStatusIn(
                        shift.getId(), userId, LIVE))
                .map(this::toResponse);
    }

    /** The tenant's active waiters — the pick list for assigning a register. */
    @Transactional(readOnly = true)
    public List<RegisterOperatorResponse> operators(UUID tenantId) {
        return userRepository.findByRestaurantId_IdAndRoleAndActiveTrue(tenantId, Role.WAITER)
                .stream()
                .map(u -> new RegisterOperatorResponse(u.getId(), u.getName()))
                .toList();
    }

    /**
     * One movement read per register plus a single batched user lookup for every name on the page
     * (one {@code findAllById} over the union of ids) — never one user lookup per name.
     */
    private List<RegisterResponse> toResponses(List<RegisterSession> registers) {
        // Avoids a findAllById call with an empty id set when the shift has no registers.
        if (registers.isEmpty()) {
            return List.of();
        }
        // One movement query per register; register ids are unique, so toMap cannot hit a
        // duplicate key.
        Map<Long, List<CashMovement>> movementsByRegister = registers.stream().collect(
                Collectors.toMap(RegisterSession::getId, r ->
                        movementRepository.findByRegisterSessionIdOrderByCreatedAtAsc(r.getId())));
        Set<String> userIds = new HashSet<>();
        for (RegisterSession r : registers) {
            addIfPresent(userIds, r.getAssignedOperatorId());
            addIfPresent(userIds, r.getOperatorId());
            addIfPresent(userIds, r.getPreparedBy());
            addIfPresent(userIds, r.getClosedBy());
            // Movement creators are included so every name on the page resolves in the single
            // lookup below.
            movementsByRegister.get(r.getId()).forEach(m -> addIfPresent(userIds, m.getCreatedBy()));
        }
        Map<String, String> names = userRepository.findAllById(userIds).stream()
                .collect(Collectors.toMap(User::getId, User::getName, (a, b) -> a));
        return registers.stream()
                .map(r -> toResponse(r, movementsByRegister.get(r.getId()), names))
                .toList();
    }

    /** Nullable-safe id collector for {@link #toResponses}' batched name resolution. */
    private static void addIfPresent(Set<String> ids, String id) {
        if (id != null) {
            ids.add(id);
        }
    }

    private RegisterResponse toResponse(RegisterSession r, List<CashMovement> movements,
                                        Map<String, String> names) {
        // CANCELLED and CLOSED rows fall to the frozen branch; for a cancelled register those
        // columns were never set and read as null.
        boolean live = r.getStatus() == RegisterSessionStatus.PREPARED
                || r.getStatus() == RegisterSessionStatus.OPEN;
        // Live reads while the register is prepared or open; frozen columns otherwise.
        BigDecimal sales = live ? paymentRepository.sumConfirmedPhysicalForRegister(r.getId())
                : r.getTotalCashSales();
        BigDecimal in = live ? movementRepository.sumRegisterCashIn(r.getId()) : r.getTotalCashIn();
        BigDecimal out = live ? movementRepository.sumRegisterCashOut(r.getId()) : r.getTotalCashOut();
        BigDecimal expected = live ? r.getOpeningFloat().add(in).subtract(out).add(sales)
                : r.getExpectedCash();
        return new RegisterResponse(r.getId(), r.getSlot(), r.getStatus().name(),
                r.getAssignedOperatorId(), nameOf(names, r.getAssignedOperatorId()),
                nameOf(names, r.getOperatorId()), nameOf(names, r.getPreparedBy()),
                r.getOpeningFloat(), r.getOpeningBreakdown(), r.getPreparedAt(), r.getOpenedAt(),
                r.getClosedAt(), nameOf(names, r.getClosedBy()), r.isForceClosed(),
                r.getCloseNotes(), expected, r.getCountedCash(), r.getVariance(), sales, in, out,
                r.getClosingBreakdown(),
                movements.stream()
                        .map(m -> new CashMovementResponse(m.getId(), m.getType().name(),
                                m.getAmount(), m.getReason(), nameOf(names, m.getCreatedBy()),
                                m.getCreatedAt(), m.getRegisterSessionId()))
                        .toList());
    }

    /** Id → name with the id itself as the fallback (unresolvable ids still show). */
    private static String nameOf(Map<String, String> names, String userId) {
        // A null id stays null so an unset operator or closer shows as absent rather than as a
        // placeholder name.
        return userId == null ? null : names.getOrDefault(userId, userId);
    }

    /** Pessimistic-lock the shift, failing fast unless it exists and is open. */
    CashShift lockOpenShift(Long shiftId) {
        // Unknown shift ids fail with not-found before the status check, so callers see missing
        // and closed shifts as distinct errors.
        CashShift shift = cashShiftRepository.findByIdForUpdate(shiftId)
                .orElseThrow(() -> new ResourceNotFoundException("Cash shift not found: " + shiftId));
        if (shift.getStatus() != CashShiftStatus.OPEN) {
            throw new IllegalStateException("Cash shift is not open: " + shiftId);
        }
        return shift;
    }

    /** Pessimistic-lock a register by id, failing fast unless it belongs to this shift. */
    RegisterSession lockRegister(Long shiftId, Long registerId) {
        // A register of another shift is reported as not found, so ids from one shift cannot act
        // on another.
        return registerRepository.findByIdForUpdate(registerId)
                .filter(r -> shiftId.equals(r.getCashShiftId()))
                .orElseThrow(() -> new ResourceNotFoundException("Register not found: " + registerId));
    }

    /** A <b>main-drawer</b> ledger leg: {@code registerSessionId = null}. */
    CashMovement mainMovement(Long shiftId, CashMovementType type, BigDecimal amount,
                                      String reason, String userId, UUID transferId) {
        return movement(shiftId, null, type, amount, reason, userId, transferId);
    }

    /** A ledger leg attributed to a register ({@code null} registerId = the main drawer). */
    CashMovement movement(Long shiftId, Long registerId, CashMovementType type, BigDecimal amount,
                                  String reason, String userId, UUID transferId) {
        return CashMovement.builder()
                .cashShiftId(shiftId)
                .registerSessionId(registerId)
                .type(type)
                .amount(amount)
                .reason(reason)
                .createdBy(userId)
                .createdAt(LocalDateTime.now())
                .transferId(transferId)
                .build();
    }

    void publish(UUID tenantId, Long shiftId, Long registerId, String kind) {
        eventPublisher.publishEvent(new RegisterChanged(tenantId, shiftId, registerId, kind));
    }

    /** The assignee must be an active WAITER of this tenant. */
    private void requireAssignableOperator(UUID tenantId, String operatorId) {
        User operator = userRepository.findById(operatorId)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + operatorId));
        // A user with no restaurant is treated as belonging to no tenant rather than failing on a
        // null.
        boolean sameTenant = operator.getRestaurantId() != null
                && tenantId.equals(operator.getRestaurantId().getId());
        // Boolean.TRUE.equals treats a null active flag as inactive.
        if (sameTenant && Boolean.TRUE.equals(operator.getActive()) && operator.getRole() == Role.WAITER) {
            return;
        }
        throw new IllegalArgumentException("The operator must be an active waiter of this restaurant");
    }
}
