/*
 * Runs the lifecycle of counter registers inside a cash shift over HTTP. An accountant prepares a
 * register with a float and an assigned waiter. That waiter opens it with a secret and a counted
 * float. It then ends through the waiter's blind close or an accountant's force-close, or, if
 * nobody opened it, through cancel. Each handler reads the tenant from TenantContextHolder and
 * turns the authenticated name into a user id through userId. It passes both, with the path ids
 * and body fields, to RegisterService and maps the returned entity through a toResponse method.
 * The controller holds no state between calls and checks none of the lifecycle order itself; that
 * is left to the services it calls.
 */
package com.jaltanex.ember.cashregister.controller;

import com.jaltanex.ember.billing.dto.PaymentResponse;
import com.jaltanex.ember.billing.service.PaymentQueryService;
import com.jaltanex.ember.cashregister.dto.CashShiftResponse;
import com.jaltanex.ember.cashregister.dto.CloseRegisterRequest;
import com.jaltanex.ember.cashregister.dto.ForceCloseRegisterRequest;
import com.jaltanex.ember.cashregister.dto.OpenRegisterRequest;
import com.jaltanex.ember.cashregister.dto.PrepareRegisterRequest;
import com.jaltanex.ember.cashregister.dto.RegisterCountRequest;
import com.jaltanex.ember.cashregister.dto.RegisterOperatorResponse;
import com.jaltanex.ember.cashregister.dto.RegisterResponse;
import com.jaltanex.ember.cashregister.dto.RegisterTransferRequest;
import com.jaltanex.ember.cashregister.service.CashShiftService;
import com.jaltanex.ember.cashregister.service.RegisterService;
import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * HTTP surface for the cash registers <em>inside</em> a cash shift.
 * Every endpoint is scoped to the tenant of the current request.
 */
@Tag(name = "Cash Registers", description = "Cajas de mostrador dentro del turno de caja global")
@RestController
@RequestMapping("/cash-shifts")
@RequiredArgsConstructor
public class RegisterController {

    /**
     * Carries every register operation, and also maps the register entities it returns into
     * RegisterResponse.
     */
    private final RegisterService registerService;
    /**
     * Used only by raiseCount, to map the shift that RegisterService returns into a
     * CashShiftResponse.
     */
    private final CashShiftService cashShiftService;
    /**
     * Used only by userId, to resolve the caller's login name to a user id.
     */
    private final UserRepository userRepository;
    /**
     * Used only by myRegisterPayments, after the caller's register has been found.
     */
    private final PaymentQueryService paymentQueryService;

    @Operation(summary = "Prepare a counter register with a float and an assigned waiter (ACCOUNTANT)")
    @PostMapping("/{shiftId}/registers")
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasRole('ACCOUNTANT')")
    public RegisterResponse prepare(@PathVariable Long shiftId,
                                    @Valid @RequestBody PrepareRegisterRequest request,
                                    Authentication authentication) {
        // The tenant comes from the request context, not from the URL. The shiftId in the path and
        // the body fields travel alongside it, and the caller's resolved id is passed as the
        // preparing user.
        UUID tenantId = TenantContextHolder.requireTenantId();
        return registerService.toResponse(registerService.prepare(tenantId, shiftId,
                userId(authentication), request.slot(), request.openingFloat(),
                request.assignedOperatorId()));
    }

    @Operation(summary = "Open the register assigned to the caller with their PIN and a float count (WAITER)")
    @PostMapping("/{shiftId}/registers/{registerId}/open")
    @PreAuthorize("hasRole('WAITER')")
    public RegisterResponse open(@PathVariable Long shiftId, @PathVariable Long registerId,
                                 @Valid @RequestBody OpenRegisterRequest request,
                                 Authentication authentication) {
        UUID tenantId = TenantContextHolder.requireTenantId();
        // Both forms of the caller's identity go to the service: the resolved user id and the raw
        // authentication name. The service also gets the secret and the counted float with its
        // breakdown.
        return registerService.toResponse(registerService.open(tenantId, shiftId, registerId,
                userId(authentication), authentication.getName(), request.secret(),
                request.countedFloat(), request.breakdown()));
    }

    @Operation(summary = "Close the caller's own register with a blind count (WAITER)")
    @PostMapping("/{shiftId}/registers/{registerId}/close")
    @PreAuthorize("hasRole('WAITER')")
    public RegisterResponse close(@PathVariable Long shiftId, @PathVariable Long registerId,
                                  @Valid @RequestBody CloseRegisterRequest request,
                                  Authentication authentication) {
        // Has the same argument shape as forceClose. The two differ only in the required role
        // (WAITER here) and in the service method they call.
        UUID tenantId = TenantContextHolder.requireTenantId();
        return registerService.toResponse(registerService.close(tenantId, shiftId, registerId,
                userId(authentication), request.countedCash(), request.breakdown(),
                request.notes()));
    }

    @Operation(summary = "Force-close a register whose operator is absent; the note is mandatory (ACCOUNTANT)")
    @PostMapping("/{shiftId}/registers/{registerId}/force-close")
    @PreAuthorize("hasRole('ACCOUNTANT')")
    public RegisterResponse forceClose(@PathVariable Long shiftId, @PathVariable Long registerId,
                                       @Valid @RequestBody ForceCloseRegisterRequest request,
                                       Authentication authentication) {
        UUID tenantId = TenantContextHolder.requireTenantId();
        // The user id passed here is the accountant's, not the id of the register's absent
        // operator.
        return registerService.toResponse(registerService.forceClose(tenantId, shiftId, registerId,
                userId(authentication), request.countedCash(), request.breakdown(),
                request.notes()));
    }

    @Operation(summary = "Move cash between the main register and a counter register (ACCOUNTANT)")
    @PostMapping("/{shiftId}/registers/{registerId}/transfer")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PreAuthorize("hasRole('ACCOUNTANT')")
    public void transfer(@PathVariable Long shiftId, @PathVariable Long registerId,
                         @Valid @RequestBody RegisterTransferRequest request,
                         Authentication authentication) {
        // Nothing is returned, so the endpoint answers 204 with no body. The request's direction
        // tells the service which way the amount moves.
        UUID tenantId = TenantContextHolder.requireTenantId();
        registerService.transfer(tenantId, shiftId, registerId, userId(authentication),
                request.direction(), request.amount(), request.reason());
    }

    @Operation(summary = "Cancel a prepared register nobody opened; its float returns to main (ACCOUNTANT)")
    @PostMapping("/{shiftId}/registers/{registerId}/cancel")
    @PreAuthorize("hasRole('ACCOUNTANT')")
    public RegisterResponse cancel(@PathVariable Long shiftId, @PathVariable Long registerId,
            Authentication authentication) {
        UUID tenantId = TenantContextHolder.requireTenantId();
        // Needs no request body; the path ids and the caller's id are all the service gets.
        return registerService.toResponse(
                registerService.cancel(tenantId, shiftId, registerId, userId(authentication)));
    }

    @Operation(summary = "Raise the number of counter registers of the open shift (ACCOUNTANT)")
    @PutMapping("/{shiftId}/register-count")
    @PreAuthorize("hasRole('ACCOUNTANT')")
    public CashShiftResponse raiseCount(@PathVariable Long shiftId,
                                        @Valid @RequestBody RegisterCountRequest request) {
        // Takes no Authentication, so the caller's identity is never looked up here. Only the
        // tenant, the shift and the requested count reach the service.
        UUID tenantId = TenantContextHolder.requireTenantId();
        return cashShiftService.toResponse(
                registerService.raiseCount(tenantId, shiftId, request.registerCount()));
    }

    @Operation(summary = "Waiters the accountant can assign to a register (ACCOUNTANT)")
    @GetMapping("/register-operators")
    @PreAuthorize("hasRole('ACCOUNTANT')")
    public List<RegisterOperatorResponse> operators() {
        // Needs only the tenant, so no user lookup happens for this endpoint.
        UUID tenantId = TenantContextHolder.requireTenantId();
        return registerService.operators(tenantId);
    }

    @Operation(summary = "The caller's own prepared or open register, or an empty 200 (WAITER)")
    @GetMapping("/current/my-register")
    @PreAuthorize("hasRole('WAITER')")
    public RegisterResponse myRegister(Authentication authentication) {
        // mineFor already yields a RegisterResponse inside its Optional, so this handler calls no
        // toResponse, unlike the others.
        UUID tenantId = TenantContextHolder.requireTenantId();
        // A null body yields an empty 200 instead of a 404.
        return registerService.mineFor(tenantId, userId(authentication)).orElse(null);
    }

    @Operation(summary = "The payments taken in the caller's own register, newest first (WAITER)")
    @GetMapping("/current/my-register/payments")
    @PreAuthorize("hasRole('WAITER')")
    public List<PaymentResponse> myRegisterPayments(Authentication authentication) {
        UUID tenantId = TenantContextHolder.requireTenantId();
        // With no prepared or open register for the caller, this returns an empty list instead of
        // an error. Otherwise the id on the response selects the payments to list.
        return registerService.mineFor(tenantId, userId(authentication))
                .map(register -> paymentQueryService.listForRegister(register.id()))
                .orElse(List.of());
    }

    /**
     * Treats the authentication name as an email and looks up the matching User's id. An unknown
     * email throws ResourceNotFoundException carrying that name. Each handler that calls it pays
     * one repository lookup per request, before its service call runs.
     */
    private String userId(Authentication authentication) {
        return userRepository.findByEmail(authentication.getName())
                .map(User::getId)
                .orElseThrow(() -> new ResourceNotFoundException(
                        "User not found: " + authentication.getName()));
    }
}
