/*
 * Tests CreditNotePrintService against the database. enqueue renders a refund's credit note into a
 * PrintJob for the current tenant. enqueueIfAutomatic does so only when the settings enable fiscal
 * mode with automatic customer receipts. Each test starts from a PAID bill with a CONFIRMED
 * payment and puts the tenant into TenantContextHolder, which is cleared afterwards so that the
 * thread's tenant does not carry into later tests. With no printer the job stays PENDING; with an
 * active RECEIPT printer bound to an agent it goes to SENT for that agent.
 */
package com.jaltanex.ember.printing.service;

import com.jaltanex.ember.billing.model.Bill;
import com.jaltanex.ember.billing.model.BillStatus;
import com.jaltanex.ember.billing.model.Payment;
import com.jaltanex.ember.billing.model.PaymentMethod;
import com.jaltanex.ember.billing.model.PaymentStatus;
import com.jaltanex.ember.billing.model.Refund;
import com.jaltanex.ember.billing.repository.BillRepository;
import com.jaltanex.ember.billing.repository.PaymentRepository;
import com.jaltanex.ember.billing.repository.RefundRepository;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.printing.exception.CreditNoteMissingException;
import com.jaltanex.ember.printing.model.PrintAgent;
import com.jaltanex.ember.printing.model.PrintJob;
import com.jaltanex.ember.printing.model.PrintJobSourceType;
import com.jaltanex.ember.printing.model.PrintJobStatus;
import com.jaltanex.ember.printing.model.PrinterConfig;
import com.jaltanex.ember.printing.model.PrinterRole;
import com.jaltanex.ember.printing.repository.PrintAgentRepository;
import com.jaltanex.ember.printing.repository.PrintJobRepository;
import com.jaltanex.ember.printing.repository.PrinterConfigRepository;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.settings.model.RestaurantSettings;
import com.jaltanex.ember.settings.repository.SettingsRepository;
import com.jaltanex.ember.support.IntegrationTest;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Queuing a refund's credit note for the receipt printer, through the bean. */
class CreditNotePrintServiceTest extends IntegrationTest {

    @Autowired CreditNotePrintService service;
    @Autowired BillRepository bills;
    @Autowired PaymentRepository payments;
    @Autowired RefundRepository refunds;
    @Autowired PrintJobRepository jobs;
    @Autowired PrintAgentRepository agents;
    @Autowired PrinterConfigRepository printers;
    @Autowired SettingsRepository settingsRows;

    private UUID tenant;
    private Payment payment;

    @BeforeEach
    void setUp() {
        tenant = restaurant(RestaurantPlan.PRO).getId();
        LocalDateTime now = LocalDateTime.now();
        // The bill code is expected to reappear in the rendered credit note.
        Bill bill = bills.save(Bill.builder().tenantId(tenant).sessionId(unique("s")).status(BillStatus.PAID)
                .billCode("FAC-000042").total(new BigDecimal("28.00")).createdAt(now).build());
        payment = payments.save(Payment.builder().bill(bill).participantName("Luis").amount(new BigDecimal("28.00"))
                .method(PaymentMethod.PHYSICAL).status(PaymentStatus.CONFIRMED).createdAt(now).build());
        // The tenant is set only after the rows are saved, because the services under test read it
        // from the holder.
        TenantContextHolder.setTenantId(tenant);
    }

    @AfterEach
    void clearTenant() {
        TenantContextHolder.clear();
    }

    @Test
    void enqueueQueuesTheRenderedCreditNote() {
        PrintJob job = service.enqueue(refund("NC-000007").getId());
        // No receipt printer exists in this test, so the job is left PENDING.
        assertThat(job.getStatus()).isEqualTo(PrintJobStatus.PENDING);
        assertThat(job.getSourceType()).isEqualTo(PrintJobSourceType.CREDIT_NOTE);
        assertThat(jobs.findById(job.getId())).get().satisfies(saved -> {
            assertThat(saved.getTenantId()).isEqualTo(tenant);
            // The payload carries the heading, the refund's credit note code and the original bill
            // code.
            assertThat(saved.getPayload()).contains("NOTA DE CREDITO", "NC-000007", "FAC-000042");
        });
        // A refund with no credit note code cannot be printed and is rejected with
        // CreditNoteMissingException.
        Long uncoded = refund(null).getId();
        assertThatThrownBy(() -> service.enqueue(uncoded)).isInstanceOf(CreditNoteMissingException.class);
    }

    @Test
    void jobGoesToTheAgentOfTheActiveReceiptPrinterAndAutomaticPrintNeedsFiscalMode() {
        UUID agent = agents.save(PrintAgent.builder().tenantId(tenant).build()).getId();
        printers.save(PrinterConfig.builder().tenantId(tenant).role(PrinterRole.RECEIPT)
                .active(true).agentId(agent).build());
        // With an active RECEIPT printer tied to an agent, the job is sent at once and targeted at
        // that agent.
        PrintJob job = service.enqueue(refund("NC-000008").getId());
        assertThat(job.getStatus()).isEqualTo(PrintJobStatus.SENT);
        assertThat(job.getTargetAgentId()).isEqualTo(agent);

        // Automatic printing only in fiscal mode with automatic customer receipts.
        int before = jobs.findByTenantIdAndStatus(tenant, PrintJobStatus.SENT).size();
        // With no settings row for the tenant, the automatic path queues nothing.
        service.enqueueIfAutomatic(refund("NC-000009").getId());
        assertThat(jobs.findByTenantIdAndStatus(tenant, PrintJobStatus.SENT)).hasSize(before);
        RestaurantSettings settings = new RestaurantSettings();
        settings.setRestaurantId(tenant);
        settings.getPayload().getFiscal().setEnabled(true);
        settings.getPayload().getHardware().setAutoPrintTickets(true);
        settings.getPayload().getHardware().setPrintCustomerReceipt(true);
        // Fiscal mode, automatic ticket printing and customer receipts are all switched on before
        // the retry.
        settingsRows.save(settings);
        service.enqueueIfAutomatic(refund("NC-000010").getId());
        // Exactly one more job is sent once the settings allow it.
        assertThat(jobs.findByTenantIdAndStatus(tenant, PrintJobStatus.SENT)).hasSize(before + 1);
    }

    /**
     * Every refund is 10.00 with no tax against the same payment; passing a null code makes a
     * refund without a credit note.
     */
    private Refund refund(String creditNoteCode) {
        return refunds.save(Refund.builder().payment(payment).amount(new BigDecimal("10.00")).reason("Frío")
                .subtotal(new BigDecimal("10.00")).taxAmount(BigDecimal.ZERO).creditNoteCode(creditNoteCode)
                .createdAt(LocalDateTime.now()).build());
    }
}
