/*
 * Records a cash payment against an open bill and settles the bill once its confirmed payments
 * reach the total. The bill is read first and must be OPEN. The register's cash shift and the
 * caller's user id are resolved next. Then the payment is saved and every confirmed payment of the
 * bill is summed to decide whether the bill turns PAID, all in one transaction.
 */
package com.jaltanex.ember.billing.service;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillStatus;
import com.jaltanex.ember.billing.model.Payment;
import com.jaltanex.ember.billing.model.PaymentMethod;
import com.jaltanex.ember.billing.model.PaymentStatus;
import com.jaltanex.ember.billing.repository.BillRepository;
import com.jaltanex.ember.billing.repository.PaymentRepository;
import com.jaltanex.ember.cashregister.model.RegisterSession;
import com.jaltanex.ember.cashregister.repository.RegisterSessionRepository;
import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Records payments against bills; a bill whose confirmed payments cover its total becomes PAID. */
@Service
@RequiredArgsConstructor
public class PaymentService {

    private final BillRepository billRepository;
    private final PaymentRepository paymentRepository;
    private final RegisterSessionRepository registerSessionRepository;
    private final UserRepository userRepository;

    /**
     * Cash taken at the venue: CONFIRMED at once, tied to the register (and its cash shift) when one
     * is given. The caller's e-mail is stored as their user id, which the payment lists resolve.
     */
    @Transactional
    public Payment registerPhysicalPayment(Long billId, String participantName, BigDecimal amount,
                                           String callerEmail, Long registerSessionId) {
        Bill bill = billRepository.findByIdForUpdate(billId)
                .orElseThrow(() -> new ResourceNotFoundException("Bill not found: " + billId));
        // Any status other than OPEN, such as PAID, rejects the payment before anything is
        // written.
        if (bill.getStatus() != BillStatus.OPEN) {
            throw new IllegalStateException("Bill is not open: " + billId);
        }
        // A null register id skips the lookup and leaves both the register and shift ids null; an
        // unknown id throws instead.
        Long cashShiftId = registerSessionId == null ? null : registerSessionRepository.findById(registerSessionId)
                .map(RegisterSession::getCashShiftId)
                .orElseThrow(() -> new ResourceNotFoundException("Register not found: " + registerSessionId));
        // processedBy receives the user's id found by e-mail, not the e-mail itself; an unmatched
        // e-mail throws.
        String processedBy = userRepository.findByEmail(callerEmail)
                .map(User::getId)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + callerEmail));
        Payment payment = paymentRepository.save(Payment.builder()
                .bill(bill)
                .participantName(participantName)
                .amount(amount)
                .method(PaymentMethod.PHYSICAL)
                .status(PaymentStatus.CONFIRMED)
                .processedBy(processedBy)
                .registerSessionId(registerSessionId)
                .cashShiftId(cashShiftId)
                .createdAt(LocalDateTime.now())
                .build());
        // The sum runs after the save so the new payment is counted; payments that are not
        // CONFIRMED are left out.
        BigDecimal paid = paymentRepository.findByBillId(billId).stream()
                .filter(p -> p.getStatus() == PaymentStatus.CONFIRMED)
                .map(Payment::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // At or above the total marks the bill PAID: with a total of 150, an earlier 100 plus this
        // 60 gives 160 and settles it, while 100 plus 40 leaves it OPEN.
        if (paid.compareTo(bill.getTotal()) >= 0) {
            bill.setStatus(BillStatus.PAID);
            billRepository.save(bill);
        }
        return payment;
    }
}
