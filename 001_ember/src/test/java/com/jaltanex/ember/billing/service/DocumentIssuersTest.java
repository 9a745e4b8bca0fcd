/*
 * Integration tests for document numbering. issued sets the tenant context and issues a new Bill,
 * so each number comes from that tenant's bill series. The first test interleaves two tenants,
 * issues a bill again and rolls back a draw. The second test stamps two refunds and checks their
 * credit-note series and tax.
 */
package com.jaltanex.ember.billing.service;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.Refund;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.support.IntegrationTest;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/** Bill numbers and credit-note numbers: consecutive per tenant and per series. */
class DocumentIssuersTest extends IntegrationTest {

    @Autowired BillIssuer billIssuer;
    @Autowired CreditNoteIssuer creditNoteIssuer;
    @Autowired PlatformTransactionManager transactionManager;

    @AfterEach
    void clearTenant() {
        TenantContextHolder.clear();
    }

    /**
     * The tenant is left set after the call; clearTenant resets it after each test.
     */
    Bill issued(UUID tenant) {
        TenantContextHolder.setTenantId(tenant);
        Bill bill = new Bill();
        billIssuer.issue(bill);
        return bill;
    }

    @Test
    void billIssuerNumbersEachTenantsBillsOneAfterAnother() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        Bill first = issued(a);
        // Tenant b starts at 1 even though tenant a has already issued a bill; codes are padded to
        // six digits.
        assertThat(issued(b).getBillCode()).isEqualTo("FAC-000001");
        Bill second = issued(a);
        assertThat(first.getBillNumber()).isEqualTo(1);
        assertThat(second.getBillNumber()).isEqualTo(2);
        assertThat(second.getBillCode()).isEqualTo("FAC-000002");
        assertThat(second.getIssuedAt()).isNotNull();

        // Issuing a bill that already has a number keeps it at 2 rather than drawing 3.
        billIssuer.issue(second);
        assertThat(second.getBillNumber()).isEqualTo(2);
        // A number drawn in a transaction that rolls back is handed out again.
        new TransactionTemplate(transactionManager).executeWithoutResult(tx -> {
            // A number drawn here and rolled back with the transaction does not use up 3.
            issued(a);
            tx.setRollbackOnly();
        });
        assertThat(issued(a).getBillNumber()).isEqualTo(3);
    }

    @Test
    void creditNotesHaveTheirOwnSeriesPerTenant() {
        UUID tenant = UUID.randomUUID();
        // Issuing a bill here sets the tenant context for the stamping below. It also shows that
        // bill numbers do not advance the credit-note series.
        issued(tenant);
        Bill bill = Bill.builder().taxRate(new BigDecimal("10")).taxAmount(new BigDecimal("10.00"))
                .total(new BigDecimal("110.00")).build();
        Refund first = Refund.builder().amount(new BigDecimal("50.00")).build();
        Refund second = Refund.builder().amount(new BigDecimal("20.00")).build();
        // Stamping numbers each refund in turn and works out its tax from the bill: 50 at the
        // bill's 10 % gives 4.55.
        creditNoteIssuer.stamp(first, bill);
        creditNoteIssuer.stamp(second, bill);

        assertThat(first.getCreditNoteCode()).isEqualTo("FAC-NC-000001");
        assertThat(second.getCreditNoteNumber()).isEqualTo(2);
        assertThat(second.getCreditNoteCode()).isEqualTo("FAC-NC-000002");
        assertThat(first.getTaxAmount()).isEqualByComparingTo("4.55");
    }
}
