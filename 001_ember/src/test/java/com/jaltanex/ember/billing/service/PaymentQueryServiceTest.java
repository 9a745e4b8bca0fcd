/*
 * Integration tests for the read side of the fixture's bill through PaymentQueryService. Before
 * each test the session is linked to table 7. Ana's 57.50 is then registered by the waiter through
 * PaymentService, Luis's 57.50 is saved as a pending digital payment with a gateway reference, and
 * the admin refunds 20.00 of the cash payment. The tests read the payment list, the session's bill
 * state as staff and as non-staff, and each payment's refunds.
 */
package com.jaltanex.ember.billing.service;

import com.jaltanex.ember.billing.dto.PaymentResponse;
import com.jaltanex.ember.billing.dto.RefundResponse;
import com.jaltanex.ember.billing.dto.WaiterBillStateResponse;
import com.jaltanex.ember.billing.model.BillDiscount;
import com.jaltanex.ember.billing.model.DiscountType;
import com.jaltanex.ember.billing.model.Payment;
import com.jaltanex.ember.billing.model.PaymentMethod;
import com.jaltanex.ember.billing.model.PaymentStatus;
import com.jaltanex.ember.billing.model.Refund;
import com.jaltanex.ember.billing.repository.BillDiscountRepository;
import com.jaltanex.ember.billing.repository.PaymentRepository;
import com.jaltanex.ember.billing.repository.RefundRepository;
import com.jaltanex.ember.settings.model.DiningTables;
import com.jaltanex.ember.settings.repository.DiningTableRepository;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/** The read side of a bill: its payments, the session's bill state and a payment's refunds. */
class PaymentQueryServiceTest extends BillFixture {

    @Autowired PaymentQueryService queries;
    @Autowired PaymentService paymentService;
    @Autowired PaymentRepository payments;
    @Autowired RefundRepository refunds;
    @Autowired BillDiscountRepository billDiscounts;
    @Autowired DiningTableRepository tables;

    Payment cash;
    Payment digital;

    @BeforeEach
    void payAndRefund() {
        // The session must be saved again after setTableId for the queries to see the table.
        DiningTables table = tables.save(DiningTables.builder().restaurantId(restaurant.getId()).tableNumber(7)
                .isActive(true).build());
        session.setTableId(table.getId());
        sessions.save(session);
        // This goes through the service rather than the repository, which is how the waiter is
        // recorded as the one who took it.
        cash = paymentService.registerPhysicalPayment(bill.getId(), "Ana", d("57.50"), waiter.getEmail(), null);
        // Saved directly, so no staff member is recorded on it.
        digital = payments.save(Payment.builder().bill(bill).participantName("Luis").amount(d("57.50"))
                .method(PaymentMethod.DIGITAL).status(PaymentStatus.PENDING).gatewayRef("gw-1")
                .createdAt(LocalDateTime.now()).build());
        // Refund on the cash payment only.
        refunds.save(Refund.builder().payment(cash).amount(d("20.00")).reason("frío").refundedBy(admin.getId())
                .creditNoteCode("FAC-NC-000009").createdAt(LocalDateTime.now()).build());
    }

    @Test
    void listPaymentsShowsWhoTookThemTheirRefundsAndTheTable() {
        // Cash: 57.50 − 20.00 = 37.50 remaining. Digital: no refunds, so refunded is
        // BigDecimal.ZERO at scale 0. Exact tuple matching uses equals, so d("0.00") would fail
        // here.
        assertThat(queries.listPayments(bill.getId())).extracting(PaymentResponse::id, PaymentResponse::method,
                        PaymentResponse::processedByName, PaymentResponse::refunded, PaymentResponse::remaining,
                        PaymentResponse::tableNumber, PaymentResponse::gatewayRef)
                .containsExactlyInAnyOrder(
                        tuple(cash.getId(), "PHYSICAL", waiter.getName(), d("20.00"), d("37.50"), 7, null),
                        tuple(digital.getId(), "DIGITAL", null, BigDecimal.ZERO, d("57.50"), 7, "gw-1"));
    }

    @Test
    void paymentsOfASessionWithoutATableListWithNoTable() {
        // With no table on the session, both the number and the label come back null for each
        // payment.
        session.setTableId(null);
        sessions.save(session);

        assertThat(queries.listPayments(bill.getId())).extracting(PaymentResponse::tableNumber, PaymentResponse::tableLabel)
                .containsExactly(tuple(null, null), tuple(null, null));
    }

    @Test
    void getBillStateShowsPendingDigitalPaymentsAndTheDiscountOnlyToStaff() {
        // The discount row is saved directly and the bill's amounts are left as they were, so the
        // state still shows 115.00.
        billDiscounts.save(BillDiscount.builder().bill(bill).type(DiscountType.PERCENT).value(d("10"))
                .amount(d("10.00")).reason("cumpleaños").appliedBy(waiter.getId()).authorizedBy(admin.getId())
                .createdAt(LocalDateTime.now()).build());

        WaiterBillStateResponse staff = queries.getBillState(session.getId(), true);
        assertThat(staff.total()).isEqualByComparingTo("115.00");
        assertThat(staff.splits()).hasSize(2);
        // Only Luis's pending digital payment is listed; Ana's physical payment is not.
        assertThat(staff.pending()).containsExactly(
                new WaiterBillStateResponse.PendingDigitalPayment(digital.getId(), "Luis", d("57.50")));
        // The names are looked up from the user ids stored on the discount.
        assertThat(staff.discount().appliedByName()).isEqualTo(waiter.getName());
        assertThat(staff.discount().authorizedByName()).isEqualTo(admin.getName());

        // A non-staff caller gets no discount, and an unknown session gives null rather than an
        // exception.
        assertThat(queries.getBillState(session.getId(), false).discount()).isNull();
        assertThat(queries.getBillState("no-such-session", true)).isNull();
    }

    @Test
    void listRefundsNamesWhoRefunded() {
        // The refunder's name is resolved from the admin's id; a payment with no refunds gives an
        // empty list.
        assertThat(queries.listRefunds(cash.getId())).extracting(RefundResponse::refundedByName, RefundResponse::amount,
                RefundResponse::creditNoteCode).containsExactly(tuple(admin.getName(), d("20.00"), "FAC-NC-000009"));
        assertThat(queries.listRefunds(digital.getId())).isEmpty();
    }
}
