/*
 * Quotes and issues manual subscription receipts for restaurants. Both quote overloads that take a
 * Restaurant resolve its deployment mode and pilot status, then reach the core quote, which adds a
 * plan-consistency check for cloud prices. issue relies on a quote and on payment details that
 * already passed validate, and it must run inside an open transaction. Within that transaction it
 * reserves the next receipt number from a shared counter row, saves a receipt that snapshots
 * restaurant, admin, tax id and price data, writes an audit entry, and can publish an email event.
 * A restaurant with no deployment mode is treated as cloud throughout.
 */
package com.jaltanex.ember.billing.receipt.service;

import com.jaltanex.ember.billing.receipt.dto.PaymentDetails;
import com.jaltanex.ember.billing.receipt.dto.QuoteRequest;
import com.jaltanex.ember.billing.receipt.email.ReceiptEmailRequested;
import com.jaltanex.ember.billing.receipt.model.PlatformCounter;
import com.jaltanex.ember.billing.receipt.model.ReceiptCurrency;
import com.jaltanex.ember.billing.receipt.model.SubscriptionReceipt;
import com.jaltanex.ember.billing.receipt.pricing.ReceiptPricing;
import com.jaltanex.ember.billing.receipt.repository.PlatformCounterRepository;
import com.jaltanex.ember.billing.receipt.repository.SubscriptionReceiptRepository;
import com.jaltanex.ember.config.TenantScope;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.platform.model.PlatformAuditLog;
import com.jaltanex.ember.platform.model.PlatformOperator;
import com.jaltanex.ember.platform.repository.PlatformAuditLogRepository;
import com.jaltanex.ember.restaurant.model.BillingPeriod;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.settings.service.SettingService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Cobro manual de suscripciones desde la consola: cotiza, emite el comprobante con numeración
 * correlativa propia y registra quién lo cobró.
 */
@Service
@RequiredArgsConstructor
public class ReceiptService {
    private final SubscriptionReceiptRepository receiptRepository;
    /**
     * Holds the shared receipt counter row, which nextNumber locks and increments.
     */
    private final PlatformCounterRepository counterRepository;
    private final ReceiptPricing pricing;
    private final UserRepository userRepository;
    private final SettingService settingService;
    /**
     * Scopes the settings read in issue to the id of the restaurant being receipted.
     */
    private final TenantScope tenantScope;
    private final PlatformAuditLogRepository auditLogRepository;
    private final ApplicationEventPublisher eventPublisher;

    /** Cotiza un cobro para un restaurante. Un piloto sin comprobantes vigentes se cotiza como primer pago. */
    public ReceiptPricing.Quote quote(Restaurant restaurant, String priceOption,
                                      BigDecimal manualAmountUsd, BillingPeriod manualPeriod) {
        // Voided receipts don't count, so a pilot whose only receipts were voided is still quoted
        // as a first payment.
        boolean pilotFirstPayment = restaurant.isPilot()
                && !receiptRepository.existsByRestaurantIdAndVoidedAtIsNull(restaurant.getId());
        return quote(mode(restaurant), restaurant.getPlan(), pilotFirstPayment,
                priceOption, manualAmountUsd, manualPeriod);
    }

    /**
     * Leaves the pricing to ReceiptPricing and adds only the plan-consistency guard. The
     * Restaurant overloads work out the mode and pilot status and then end here.
     */
    public ReceiptPricing.Quote quote(DeploymentMode mode, RestaurantPlan plan, boolean pilotFirstPayment,
                                      String priceOption, BigDecimal manualAmountUsd,
                                      BillingPeriod manualPeriod) {
        ReceiptPricing.Quote quote = pricing.quote(priceOption, mode, plan,
                manualAmountUsd, manualPeriod, pilotFirstPayment);
        // En la nube el precio debe ser del plan actual del restaurante; cambiar de plan es un paso aparte.
        if (!ReceiptPricing.MANUAL.equals(priceOption) && mode == DeploymentMode.CLOUD && quote.plan() != plan) {
            // For example, a cloud restaurant on one plan that is quoted with a price option for
            // another plan is rejected. A MANUAL option or a non-cloud mode skips this check.
            throw new IllegalArgumentException("El precio es del plan " + quote.plan()
                    + " pero el restaurante está en " + plan + ": cambia el plan primero");
        }
        return quote;
    }

    public List<ReceiptPricing.PriceOption> optionsFor(DeploymentMode mode) {
        return pricing.optionsFor(mode);
    }

    /**
     * Uses the same null-to-cloud default as quote and issue, so the options offered match how the
     * restaurant will be priced.
     */
    public List<ReceiptPricing.PriceOption> optionsFor(Restaurant restaurant) {
        return pricing.optionsFor(mode(restaurant));
    }

    /**
     * Pilot status comes from the restaurant, not from the request.
     */
    public ReceiptPricing.Quote quote(Restaurant restaurant, QuoteRequest request) {
        return quote(restaurant, request.priceOption(), request.manualAmountUsd(), request.manualPeriod());
    }

    /** Rechaza un pago en córdobas sin tipo de cambio o un monto manual sin nota. */
    public void validate(PaymentDetails payment) {
        // signum() <= 0 rejects both zero and negative rates. A USD payment may leave the rate
        // null.
        if (payment.currency() == ReceiptCurrency.NIO
                && (payment.exchangeRate() == null || payment.exchangeRate().signum() <= 0)) {
            throw new IllegalArgumentException("Un pago en córdobas necesita el tipo de cambio");
        }
        // isBlank also rejects a note made only of whitespace, which issue would otherwise trim to
        // an empty string.
        if (ReceiptPricing.MANUAL.equals(payment.priceOption())
                && (payment.manualNote() == null || payment.manualNote().isBlank())) {
            throw new IllegalArgumentException("Un monto manual necesita una nota");
        }
    }

    /**
     * Emite el comprobante y deja constancia en la auditoría. Debe correr dentro de una
     * transacción ya abierta por quien lo llama.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public SubscriptionReceipt issue(Restaurant restaurant, ReceiptPricing.Quote quote,
                                     PaymentDetails payment, Instant periodStart, Instant periodEnd,
                                     PlatformOperator operator) {
        // The number is reserved first, so the counter row stays locked until the caller's
        // transaction ends and concurrent issues wait here. If a later step throws and the
        // transaction rolls back, the increment is undone with it.
        int number = nextNumber();
        // Picks the earliest-created active ADMIN, and admins with no creation time sort last. A
        // restaurant with no active admin gets a null admin name and email on the receipt.
        User admin = userRepository
                .findByRestaurantId_IdAndRoleAndActiveTrue(restaurant.getId(), Role.ADMIN).stream()
                .min(Comparator.comparing(User::getCreatedAt,
                        Comparator.nullsLast(Comparator.naturalOrder())))
                .orElse(null);
        // Reads the tax id under this restaurant's scope. A blank value is stored as null and a
        // present one is trimmed.
        String ruc = tenantScope.read(restaurant.getId(),
                () -> settingService.getSettings(restaurant.getId()).getPayload().getBranding().getRuc());
        boolean nio = payment.currency() == ReceiptCurrency.NIO;

        // Values are copied into the receipt at issue time. For a manual price the note is assumed
        // non-null, as validate enforces. The córdoba amount is amountUsd times the rate as given,
        // rounded HALF_UP to 2 places: 25.00 × 36.62435 = 915.60875, stored as 915.61. The stored
        // rate is rounded separately to 4 places, giving 36.6244.
        SubscriptionReceipt receipt = receiptRepository.save(SubscriptionReceipt.builder()
                .number(number)
                .code(code(number))
                .restaurantId(restaurant.getId())
                .restaurantName(restaurant.getName())
                .adminName(admin == null ? null : admin.getName())
                .adminEmail(admin == null ? null : admin.getEmail())
                .ruc(ruc == null || ruc.isBlank() ? null : ruc.trim())
                .plan(quote.plan())
                .deploymentMode(mode(restaurant))
                .billingPeriod(quote.period())
                .periodStart(periodStart)
                .periodEnd(periodEnd)
                .priceOption(quote.priceOption())
                .manualNote(ReceiptPricing.MANUAL.equals(quote.priceOption()) ? payment.manualNote().trim() : null)
                .listPriceUsd(quote.listPriceUsd())
                .discountUsd(quote.discountUsd())
                .amountUsd(quote.amountUsd())
                .currency(payment.currency())
                .exchangeRate(nio ? payment.exchangeRate().setScale(4, RoundingMode.HALF_UP) : null)
                .amountNio(nio
                        ? quote.amountUsd().multiply(payment.exchangeRate())
                                .setScale(2, RoundingMode.HALF_UP)
                        : null)
                .paymentMethod(payment.paymentMethod())
                .paymentReference(payment.paymentReference().trim())
                .issuedAt(Instant.now())
                .issuedBy(operator.getEmail())
                .build());

        // The audit value joins the code and the USD amount, for example "VAN-000123 25.00 USD".
        // It is saved in the same transaction as the receipt.
        auditLogRepository.save(PlatformAuditLog.builder()
                .operatorId(operator.getId())
                .operatorEmail(operator.getEmail())
                .restaurantId(restaurant.getId())
                .action("SUBSCRIPTION_RECEIPT_ISSUED")
                .newValue(receipt.getCode() + " " + receipt.getAmountUsd() + " USD")
                .build());

        // El envío del correo se delega a un evento.
        if (payment.sendEmail()) {
            // The event carries only the saved receipt's id, so a listener has to load the receipt
            // itself.
            eventPublisher.publishEvent(new ReceiptEmailRequested(receipt.getId()));
        }
        return receipt;
    }

    /** Código visible del comprobante, con ceros a la izquierda, p. ej. VAN-000123. */
    static String code(int number) {
        // %06d pads to six digits, so 123 becomes VAN-000123. From 1000000 on, the code just grows
        // to seven digits.
        return "VAN-" + String.format("%06d", number);
    }

    /** Reserva el siguiente número con lock sobre el contador: dos cobros simultáneos no repiten. */
    private int nextNumber() {
        // If the counter row doesn't exist yet, it is created at 0 and flushed, so the first
        // receipt gets number 1.
        PlatformCounter counter = counterRepository.findForUpdate(PlatformCounter.SUBSCRIPTION_RECEIPT)
                .orElseGet(() -> counterRepository.saveAndFlush(new PlatformCounter(PlatformCounter.SUBSCRIPTION_RECEIPT, 0)));
        // The new value is written when the surrounding transaction flushes. For example,
        // lastNumber 122 gives receipt number 123.
        counter.setLastNumber(counter.getLastNumber() + 1);
        return counter.getLastNumber();
    }

    /** Un restaurante sin modo de despliegue se factura como nube. */
    private static DeploymentMode mode(Restaurant restaurant) {
        return restaurant.getDeploymentMode() == null ? DeploymentMode.CLOUD : restaurant.getDeploymentMode();
    }
}
