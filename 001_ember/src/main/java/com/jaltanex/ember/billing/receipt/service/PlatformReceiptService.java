/*
 * Serves platform operators' receipt operations: filtered search, per-restaurant lists, detail,
 * Excel export, voiding and resending by email. Date filters are turned into instants at midnight
 * in the America/Managua zone, with the end day made exclusive to match the repository filter.
 * Voiding and resending first resolve the operator by email and then the receipt, change the
 * receipt, write a PlatformAuditLog row and save-and-flush. Resending and failure recording each
 * run in a new transaction, so their writes commit independently of any caller's transaction. The
 * service is not active under the hub profile.
 */
package com.jaltanex.ember.billing.receipt.service;

import com.jaltanex.ember.billing.receipt.dto.ReceiptResponse;
import com.jaltanex.ember.billing.receipt.email.ReceiptEmail;
import com.jaltanex.ember.billing.receipt.export.ReceiptExcelWriter;
import com.jaltanex.ember.billing.receipt.model.SubscriptionReceipt;
import com.jaltanex.ember.billing.receipt.repository.SubscriptionReceiptRepository;
import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.notification.MailProperties;
import com.jaltanex.ember.notification.MailSender;
import com.jaltanex.ember.platform.model.PlatformAuditLog;
import com.jaltanex.ember.platform.model.PlatformOperator;
import com.jaltanex.ember.platform.repository.PlatformAuditLogRepository;
import com.jaltanex.ember.platform.repository.PlatformOperatorRepository;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * Subscription receipts: search, detail, export, void, resend.
 */
@Service
@Profile("!hub")
@RequiredArgsConstructor
public class PlatformReceiptService {

    /**
     * Day boundaries for date filters are taken in this zone, not the server's.
     */
    private static final ZoneId MANAGUA = ZoneId.of("America/Managua");

    private final SubscriptionReceiptRepository receiptRepository;
    private final PlatformOperatorRepository operatorRepository;
    private final PlatformAuditLogRepository auditLogRepository;
    private final MailSender mailSender;
    private final MailProperties mailProperties;
    private final ReceiptExcelWriter excelWriter;

    @Transactional(readOnly = true)
    public Page<ReceiptResponse> search(LocalDate from, LocalDate to, UUID restaurantId,
                                        Boolean voided, Pageable pageable) {
        // A to day is included whole, because endExclusive passes the next day's midnight to the
        // repository's strict less-than test.
        return receiptRepository.search(start(from), endExclusive(to), restaurantId, voided, pageable)
                .map(ReceiptResponse::from);
    }

    @Transactional(readOnly = true)
    public List<ReceiptResponse> forRestaurant(UUID restaurantId) {
        // Newest first; an unknown restaurant gives an empty list.
        return receiptRepository.findByRestaurantIdOrderByNumberDesc(restaurantId).stream()
                .map(ReceiptResponse::from).toList();
    }

    @Transactional(readOnly = true)
    public ReceiptResponse get(UUID id) {
        return ReceiptResponse.from(find(id));
    }

    @Transactional(readOnly = true)
    public byte[] export(LocalDate from, LocalDate to, UUID restaurantId, Boolean voided) {
        // Same filters as search but unpaged and oldest first, and the writer receives the
        // entities themselves, not ReceiptResponse objects.
        return excelWriter.write(
                receiptRepository.searchAll(start(from), endExclusive(to), restaurantId, voided));
    }

    /**
     * A void is audited with its reason. The row itself is kept.
     */
    @Transactional
    public ReceiptResponse voidReceipt(UUID id, String reason, String operatorEmail) {
        // The operator is resolved before the receipt, so an unknown operator fails with not-found
        // before the receipt is read.
        PlatformOperator operator = operator(operatorEmail);
        SubscriptionReceipt receipt = find(id);
        // A second void is refused, so the first void's time, operator and reason are never
        // overwritten.
        if (receipt.isVoided()) {
            throw new IllegalStateException("El recibo " + receipt.getCode() + " ya está anulado");
        }
        receipt.setVoidedAt(Instant.now());
        receipt.setVoidedBy(operator.getEmail());
        // The reason is stored trimmed, and the audit entry below reads it back from the receipt
        // so both hold the same text.
        receipt.setVoidReason(reason.trim());
        audit(operator, receipt, "SUBSCRIPTION_RECEIPT_VOIDED",
                receipt.getCode() + ": " + receipt.getVoidReason());
        // The audit row was saved earlier in this transaction, and flushing here makes database
        // errors surface before the response is built.
        return ReceiptResponse.from(receiptRepository.saveAndFlush(receipt));
    }

    /** Resend to the restaurant administrator's email. */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public ReceiptResponse email(UUID id, String operatorEmail) {
        // Runs in its own transaction, so the sent-stamp and audit commit even if a calling
        // transaction later rolls back.
        PlatformOperator operator = operator(operatorEmail);
        SubscriptionReceipt receipt = find(id);
        // Receipts without an administrator address are refused before anything is sent.
        if (receipt.getAdminEmail() == null || receipt.getAdminEmail().isBlank()) {
            throw new IllegalStateException("El administrador de este recibo no tiene correo");
        }
        // Any runtime failure from the sender becomes a 502 carrying the sender's message, and the
        // receipt is left unstamped.
        try {
            mailSender.send(ReceiptEmail.build(receipt, mailProperties.getPublicAppUrl()));
        } catch (RuntimeException ex) {
            throw new ResponseStatusException(HttpStatus.BAD_GATEWAY,
                    "No se pudo enviar el recibo: " + ex.getMessage(), ex);
        }
        // emailedAt and emailedTo are set only after a send that did not throw.
        receipt.setEmailedAt(Instant.now());
        receipt.setEmailedTo(receipt.getAdminEmail());
        audit(operator, receipt, "SUBSCRIPTION_RECEIPT_EMAILED",
                receipt.getCode() + " → " + receipt.getEmailedTo());
        return ReceiptResponse.from(receiptRepository.saveAndFlush(receipt));
    }

    /**
     * Audits a failed delivery under the operator who issued the receipt, in its own transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void recordEmailFailure(UUID id, String error) {
        // Does nothing when the receipt or its issuing operator no longer exists; otherwise the
        // failure is audited under the issuer, not under whoever triggered the send.
        receiptRepository.findById(id).ifPresent(receipt ->
                operatorRepository.findByEmail(receipt.getIssuedBy()).ifPresent(operator ->
                        audit(operator, receipt, "SUBSCRIPTION_RECEIPT_EMAIL_FAILED",
                                receipt.getCode() + ": " + error)));
    }

    @Transactional(readOnly = true)
    public String issuedBy(UUID id) {
        // Returns the issuing operator's email, or throws not-found for an unknown id.
        return find(id).getIssuedBy();
    }

    private SubscriptionReceipt find(UUID id) {
        return receiptRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Receipt not found: " + id));
    }

    private PlatformOperator operator(String email) {
        return operatorRepository.findByEmail(email)
                .orElseThrow(() -> new ResourceNotFoundException("Operator not found: " + email));
    }

    private void audit(PlatformOperator operator, SubscriptionReceipt receipt, String action, String value) {
        // Only the new value is recorded, tagged with the operator and the receipt's restaurant.
        auditLogRepository.save(PlatformAuditLog.builder()
                .operatorId(operator.getId())
                .operatorEmail(operator.getEmail())
                .restaurantId(receipt.getRestaurantId())
                .action(action)
                .newValue(value)
                .build());
    }

    private static Instant start(LocalDate day) {
        // A null day stays null, which switches the matching repository condition off.
        return day == null ? null : day.atStartOfDay(MANAGUA).toInstant();
    }

    private static Instant endExclusive(LocalDate day) {
        // E.g. day D becomes midnight of D + 1 in the zone, so every receipt issued during D still
        // passes the filter's less-than test.
        return day == null ? null : day.plusDays(1).atStartOfDay(MANAGUA).toInstant();
    }
}
