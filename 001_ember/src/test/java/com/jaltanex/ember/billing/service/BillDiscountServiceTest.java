/*
 * Integration tests for discounts on the fixture's open bill: 100.00 in items, 15 % tax on top,
 * two splits of 57.50 and a waiter limit of 10 %. A handler is subscribed to the broker channel
 * around each test and keeps every payload sent to this session's topic, so tests can check
 * whether a change was pushed, and when. apply calls the discount service as the waiter with a
 * fixed reason and, when given a PIN, the admin's email as well. The tests cover three cases: a
 * percent within the limit, then its removal; an amount over the limit that needs a PIN; and a
 * courtesy on items.
 */
package com.jaltanex.ember.billing.service;

import com.jaltanex.ember.billing.dto.ApplyDiscountRequest;
import com.jaltanex.ember.billing.exception.DiscountNeedsAdminException;
import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillDiscount;
import com.jaltanex.ember.billing.model.BillSplit;
import com.jaltanex.ember.billing.model.DiscountType;
import com.jaltanex.ember.billing.model.Payment;
import com.jaltanex.ember.billing.model.PaymentMethod;
import com.jaltanex.ember.billing.model.PaymentStatus;
import com.jaltanex.ember.billing.repository.BillDiscountRepository;
import com.jaltanex.ember.billing.repository.PaymentRepository;
import com.jaltanex.ember.identity.exception.InvalidPinException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static com.jaltanex.ember.billing.model.DiscountType.AMOUNT;
import static com.jaltanex.ember.billing.model.DiscountType.COURTESY;
import static com.jaltanex.ember.billing.model.DiscountType.PERCENT;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Discounts on an open bill: repricing, splits, the admin PIN and the push to the session's phones. */
class BillDiscountServiceTest extends BillFixture {

    @Autowired BillDiscountService discounts;
    @Autowired BillDiscountRepository billDiscounts;
    @Autowired PaymentRepository payments;
    @Autowired PlatformTransactionManager transactionManager;
    /**
     * The broker channel is injected by its bean name, so the handler sees messages sent to the
     * broker destinations.
     */
    @Autowired @Qualifier("brokerChannel") SubscribableChannel brokerChannel;

    /**
     * A thread-safe list, so the handler can add to it while assertions read it, with no locking.
     */
    final List<String> pushed = new CopyOnWriteArrayList<>();
    /**
     * Only messages for this test's session are kept; the payload is read as UTF-8 bytes.
     */
    final MessageHandler listener = message -> {
        String destination = SimpMessageHeaderAccessor.getDestination(message.getHeaders());
        if (("/topic/session/" + session.getId()).equals(destination)) {
            pushed.add(new String((byte[]) message.getPayload(), StandardCharsets.UTF_8));
        }
    };

    /**
     * The handler reads this test's session, so it is subscribed per test and removed after it;
     * otherwise handlers from earlier tests would pile up on the shared channel.
     */
    @BeforeEach
    void listen() {
        brokerChannel.subscribe(listener);
    }

    @AfterEach
    void stopListening() {
        brokerChannel.unsubscribe(listener);
    }

    /**
     * A null value is passed on as null, which is what a courtesy uses. A null PIN also drops the
     * admin email. The reason has surrounding spaces, and the saved discount shows it trimmed.
     */
    Bill apply(DiscountType type, String value, List<String> items, String pin) {
        return discounts.apply(bill.getId(), new ApplyDiscountRequest(type, value == null ? null : d(value),
                " cliente frecuente ", items, pin == null ? null : admin.getEmail(), pin), waiter.getEmail());
    }

    List<BigDecimal> splitsNow() {
        return splits.findByBillId(bill.getId()).stream().map(BillSplit::getAmount).toList();
    }

    @Test
    void aPercentWithinTheWaiterLimitRepricesAndIsPushedAfterCommitThenRemoved() {
        // A pending digital payment for the old split amount; repricing the bill is expected to
        // delete it.
        Payment pending = payments.save(Payment.builder().bill(bill).participantName("Ana").amount(d("57.50"))
                .method(PaymentMethod.DIGITAL).status(PaymentStatus.PENDING).createdAt(LocalDateTime.now()).build());

        // The discount runs in a transaction, and nothing is pushed before the commit.
        Bill discounted = new TransactionTemplate(transactionManager).execute(tx -> {
            Bill repriced = apply(PERCENT, "10", null, null);
            assertThat(pushed).isEmpty();
            return repriced;
        });
        // 10 % of 100 = 10.00; 100 − 10 = 90.00; 15 % of 90 = 13.50; 90 + 13.50 = 103.50.
        assertThat(List.of(discounted.getDiscountAmount(), discounted.getSubtotal(), discounted.getTaxAmount(),
                discounted.getTotal())).containsExactly(d("10.00"), d("90.00"), d("13.50"), d("103.50"));
        // Both splits of 57.50 are rescaled to 103.50 / 2 = 51.75.
        assertThat(splitsNow()).containsOnly(d("51.75"));
        assertThat(payments.findById(pending.getId())).isEmpty();
        // authorizedBy stays null because 10 % is within the waiter's limit.
        assertThat(billDiscounts.findByBillIdAndRemovedAtIsNull(bill.getId())).get()
                .extracting(BillDiscount::getReason, BillDiscount::getAppliedBy, BillDiscount::getAuthorizedBy)
                .containsExactly("cliente frecuente", waiter.getId(), null);
        // Exactly one push, after the commit, carrying the event name and the new amounts.
        assertThat(pushed).singleElement().asString()
                .contains("BILL_DISCOUNT_CHANGED", "\"total\":103.50", "\"discountAmount\":10.00");

        // A second discount is refused while one is active.
        assertThatThrownBy(() -> apply(PERCENT, "5", null, null)).isInstanceOf(IllegalStateException.class);
        // Removal restores 115.00 and the 57.50 splits, pushes a second message and marks the
        // discount removed.
        assertThat(discounts.remove(bill.getId(), waiter.getEmail()).getTotal()).isEqualByComparingTo("115.00");
        assertThat(splitsNow()).containsOnly(d("57.50"));
        assertThat(pushed).hasSize(2);
        assertThat(billDiscounts.findByBillIdAndRemovedAtIsNull(bill.getId())).isEmpty();
    }

    @Test
    void anAmountAboveTheLimitNeedsAnAdminsPinAndIsCappedAtTheItems() {
        // 150 on 100 is above the 10 % limit, so it needs an admin. A wrong PIN is rejected, and a
        // 120 % discount is refused even with the right PIN.
        assertThatThrownBy(() -> apply(AMOUNT, "150", null, null)).isInstanceOf(DiscountNeedsAdminException.class);
        assertThatThrownBy(() -> apply(AMOUNT, "150", null, "0000")).isInstanceOf(InvalidPinException.class);
        assertThatThrownBy(() -> apply(PERCENT, "120", null, PIN)).isInstanceOf(IllegalArgumentException.class);

        // The amount is capped at the 100.00 of items, so the subtotal is 0, the tax is 0 and the
        // total is 0.00.
        Bill free = apply(AMOUNT, "150", null, PIN);
        assertThat(free.getDiscountAmount()).isEqualByComparingTo("100.00");
        assertThat(free.getTotal()).isEqualByComparingTo("0.00");
        assertThat(billDiscounts.findByBillIdAndRemovedAtIsNull(bill.getId()).orElseThrow().getAuthorizedBy())
                .isEqualTo(admin.getId());
    }

    @Test
    void aCourtesyGivesAwayBilledItemsWithAnAdminsPin() {
        // Sopa appears twice, but the expected 50.00 = 30 + 20 counts it once.
        List<String> given = List.of(itemId("Sopa"), itemId("Café"), itemId("Sopa"));
        // A courtesy needs an admin even with no value.
        assertThatThrownBy(() -> apply(COURTESY, null, given, null)).isInstanceOf(DiscountNeedsAdminException.class);
        // Postre is still PENDING and is refused.
        assertThatThrownBy(() -> apply(COURTESY, null, List.of(itemId("Postre")), PIN))
                .isInstanceOf(IllegalArgumentException.class);

        Bill courtesy = apply(COURTESY, null, given, PIN);
        assertThat(courtesy.getDiscountAmount()).isEqualByComparingTo("50.00");
        // 100 − 50 = 50; 15 % of 50 = 7.50; 50 + 7.50 = 57.50.
        assertThat(courtesy.getTotal()).isEqualByComparingTo("57.50");
        // The note lists each given item once, in the order first given.
        assertThat(billDiscounts.findByBillIdAndRemovedAtIsNull(bill.getId()).orElseThrow().getItemsNote())
                .isEqualTo("Sopa, Café");

        // Once a payment is confirmed, the discount can no longer be removed.
        payments.save(Payment.builder().bill(bill).amount(d("57.50")).method(PaymentMethod.PHYSICAL)
                .status(PaymentStatus.CONFIRMED).createdAt(LocalDateTime.now()).build());
        assertThatThrownBy(() -> discounts.remove(bill.getId(), waiter.getEmail()))
                .isInstanceOf(IllegalStateException.class);
    }
}
