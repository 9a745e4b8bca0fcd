/*
 * Exposes the platform-admin HTTP endpoints for subscription receipts and passes every request
 * straight to one of two services. Listing, detail, export, voiding and emailing go to
 * PlatformReceiptService, while price options and quotes go to ReceiptService. The methods hold no
 * state; they only unpack query parameters, path ids, validated bodies and the caller's name.
 * Method security checks roles before each body runs, and the bean exists only when the hub
 * profile is not active.
 */
package com.jaltanex.ember.billing.receipt.controller;

import com.jaltanex.ember.billing.receipt.dto.NewRestaurantQuoteRequest;
import com.jaltanex.ember.billing.receipt.dto.ReceiptResponse;
import com.jaltanex.ember.billing.receipt.dto.VoidReceiptRequest;
import com.jaltanex.ember.billing.receipt.pricing.ReceiptPricing;
import com.jaltanex.ember.billing.receipt.service.PlatformReceiptService;
import com.jaltanex.ember.billing.receipt.service.ReceiptService;
import com.jaltanex.ember.restaurant.model.DeploymentMode;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Platform-admin surface for subscription payment receipts: the registry, voiding,
 * a manual re-email, price options and quotes, and an Excel export.
 */
@Tag(name = "Platform Receipts", description = "Subscription payment receipts: list, void, email, export")
@RestController
@RequiredArgsConstructor
@Profile("!hub")
public class PlatformReceiptController {

    /**
     * Package-private constant parsed once at class load, so the export does not re-parse the
     * media type on each request.
     */
    static final MediaType XLSX = MediaType.parseMediaType(
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");

    /**
     * Handles the registry side: search, export, lookups, voiding and emailing.
     */
    private final PlatformReceiptService platformReceiptService;
    /**
     * Used here only for pricing a restaurant that may not exist yet.
     */
    private final ReceiptService receiptService;

    @Operation(summary = "Receipts, newest first; dates are whole days in Managua, both inclusive")
    @PreAuthorize("hasAnyRole('SUPER_ADMIN', 'SUPPORT')")
    @GetMapping("/platform/receipts")
    public Page<ReceiptResponse> search(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(required = false) UUID restaurantId,
            @RequestParam(required = false) Boolean voided,
            Pageable pageable) {
        // Omitted filters arrive as null. voided is a boxed Boolean, so absent, true and false are
        // three distinct inputs. Spring binds page, size and sort query parameters into Pageable.
        return platformReceiptService.search(from, to, restaurantId, voided, pageable);
    }

    @Operation(summary = "The filtered receipts as an Excel file, voided ones included")
    @PreAuthorize("hasAnyRole('SUPER_ADMIN', 'SUPPORT')")
    @GetMapping("/platform/receipts/export.xlsx")
    public ResponseEntity<byte[]> export(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(required = false) UUID restaurantId,
            @RequestParam(required = false) Boolean voided) {
        // Takes the same filters as search but no Pageable, so no page bounds reach the service.
        // The attachment disposition makes browsers save the bytes as recibos.xlsx.
        return ResponseEntity.ok()
                .contentType(XLSX)
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"recibos.xlsx\"")
                .body(platformReceiptService.export(from, to, restaurantId, voided));
    }

    @Operation(summary = "Listed subscription price options of a deployment mode (create form, no restaurant yet)")
    @PreAuthorize("hasAnyRole('SUPER_ADMIN', 'SUPPORT')")
    @GetMapping("/platform/receipts/price-options")
    public List<ReceiptPricing.PriceOption> priceOptions(@RequestParam DeploymentMode mode) {
        // mode is required, so a missing or unknown enum name is answered with 400 before this
        // runs.
        return receiptService.optionsFor(mode);
    }

    @Operation(summary = "Price of a new restaurant's first payment (pilot discount included)")
    @PreAuthorize("hasAnyRole('SUPER_ADMIN', 'SUPPORT')")
    @PostMapping("/platform/receipts/quote")
    public ReceiptPricing.Quote quote(@Valid @RequestBody NewRestaurantQuoteRequest request) {
        // @Valid has already rejected a blank priceOption or a null mode or plan. The manual
        // amount and period may be null and pass through unchanged. An absent pilot reads as false
        // because it is a primitive boolean.
        return receiptService.quote(request.mode(), request.plan(), request.pilot(),
                request.priceOption(), request.manualAmountUsd(), request.manualPeriod());
    }

    @Operation(summary = "One receipt")
    @PreAuthorize("hasAnyRole('SUPER_ADMIN', 'SUPPORT')")
    @GetMapping("/platform/receipts/{id}")
    public ReceiptResponse get(@PathVariable UUID id) {
        // A non-UUID id fails conversion and gets 400 without reaching the service.
        return platformReceiptService.get(id);
    }

    @Operation(summary = "A restaurant's receipts, newest first")
    @PreAuthorize("hasAnyRole('SUPER_ADMIN', 'SUPPORT')")
    @GetMapping("/platform/restaurants/{id}/receipts")
    public List<ReceiptResponse> forRestaurant(@PathVariable UUID id) {
        // Returns the whole list, unpaged, unlike search.
        return platformReceiptService.forRestaurant(id);
    }

    /**
     * Narrower than the read endpoints: SUPPORT may read but not void or email.
     */
    @Operation(summary = "Void a receipt (keeps its number, not the subscription dates), audited")
    @PreAuthorize("hasRole('SUPER_ADMIN')")
    @PostMapping("/platform/receipts/{id}/void")
    public ReceiptResponse voidReceipt(@PathVariable UUID id,
                                       @Valid @RequestBody VoidReceiptRequest request,
                                       Authentication authentication) {
        // The principal's name is passed as the acting user; VoidReceiptRequest has already
        // limited the reason.
        return platformReceiptService.voidReceipt(id, request.reason(), authentication.getName());
    }

    @Operation(summary = "Email the receipt to its admin now; 502 if the mail provider fails, audited")
    @PreAuthorize("hasRole('SUPER_ADMIN')")
    @PostMapping("/platform/receipts/{id}/email")
    public ReceiptResponse email(@PathVariable UUID id, Authentication authentication) {
        // No body is read; only the id and the caller's name go to the service.
        return platformReceiptService.email(id, authentication.getName());
    }
}
