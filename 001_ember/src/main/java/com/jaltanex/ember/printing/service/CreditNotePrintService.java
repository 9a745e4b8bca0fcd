package com.jaltanex.ember.printing.service;

import com.jaltanex.ember.billing.model.Refund;
import com.jaltanex.ember.billing.repository.RefundRepository;
import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.printing.exception.CreditNoteMissingException;
import com.jaltanex.ember.printing.model.PrintJob;
import com.jaltanex.ember.printing.model.PrintJobSourceType;
import com.jaltanex.ember.printing.model.PrintJobStatus;
import com.jaltanex.ember.printing.model.PrinterRole;
import com.jaltanex.ember.printing.repository.PrintJobRepository;
import com.jaltanex.ember.settings.model.SettingsPayload;
import com.jaltanex.ember.settings.service.SettingService;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Enqueues a refund's <b>credit note</b> as a print job on the RECEIPT role. Two entry points: one
 * automatic at refund time (gated by the tenant's settings), and one on demand for re-printing a past
 * refund.
 */
@Service
@RequiredArgsConstructor
public class CreditNotePrintService {

    private final RefundRepository refundRepository;
    private final SettingService settingService;
    private final CreditNoteRenderer creditNoteRenderer;
    private final PrintJobRepository printJobRepository;
    private final PrintDispatchService printDispatchService;
    private final PrintTargetResolver printTargetResolver;

    /** Enqueue a credit-note job for {@code refundId}, on demand (re-print). Returns the created job. */
    public PrintJob enqueue(Long refundId) {
        // A missing refund is reported as not found before any credit-note check is made.
        Refund refund = refundRepository.findById(refundId)
                .orElseThrow(() -> new ResourceNotFoundException("Refund not found: " + refundId));
        // An on-demand reprint of a refund with no credit-note code fails loudly. The automatic
        // path skips it silently instead.
        if (refund.getCreditNoteCode() == null) {
            throw new CreditNoteMissingException(refundId);
        }
        // The tenant comes from the request context, not from the refund, and its settings drive
        // the rendered layout.
        UUID tenantId = TenantContextHolder.requireTenantId();
        return dispatch(tenantId, refund, settingService.getSettings(tenantId).getPayload());
    }

    /**
     * Automatic credit-note printing on refund: only in fiscal mode with automatic ticket printing and
     * customer receipts enabled. A refund without a credit-note code is not printed.
     */
    public void enqueueIfAutomatic(Long refundId) {
        UUID tenantId = TenantContextHolder.requireTenantId();
        SettingsPayload settings = settingService.getSettings(tenantId).getPayload();
        // Each gate returns quietly, so refund processing is never interrupted by print settings.
        if (!ReceiptBusinessInfo.fiscalMode(settings)) return;
        if (!settings.getHardware().isAutoPrintTickets() || !settings.getHardware().isPrintCustomerReceipt()) return;
        // An unknown refund id is ignored here rather than raising an error.
        refundRepository.findById(refundId)
                .filter(r -> r.getCreditNoteCode() != null)
                .ifPresent(refund -> dispatch(tenantId, refund, settings));
    }

    /**
     * The job is saved and flushed before it is dispatched. This way the row exists when the
     * dispatcher or agent looks it up by id.
     */
    private PrintJob dispatch(UUID tenantId, Refund refund, SettingsPayload settings) {
        LocalDateTime now = LocalDateTime.now();
        PrintJob job = PrintJob.builder()
                .id(UUID.randomUUID())
                .role(PrinterRole.RECEIPT)
                .targetAgentId(printTargetResolver.resolveForCurrentRequest(tenantId, PrinterRole.RECEIPT).orElse(null))
                .sourceType(PrintJobSourceType.CREDIT_NOTE)
                .sourceId(String.valueOf(refund.getId()))
                .payload(creditNoteRenderer.render(refund, settings))
                .status(PrintJobStatus.PENDING)
                .attempts(0)
                .createdAt(now)
                .updatedAt(now)
                .build();
        PrintJob saved = printJobRepository.saveAndFlush(job);
        printDispatchService.dispatch(saved);
        return saved;
    }
}
