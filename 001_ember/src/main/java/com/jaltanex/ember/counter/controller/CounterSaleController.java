/*
 * Serves two WAITER-only endpoints under /counter-sales: one prices a cart, the other records a
 * cash sale. Both first ask PlanGateService to require that the tenant from the current context is
 * on the PRO plan or higher, and only then hand off to CounterSaleService. The create endpoint
 * also turns the authentication name into a user id by looking it up as an email. It then passes
 * the tenant id, user id and name to the service. The quote endpoint passes only the item list and
 * needs no caller identity.
 */
package com.jaltanex.ember.counter.controller;

import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.counter.dto.CounterQuoteRequest;
import com.jaltanex.ember.counter.dto.CounterQuoteResponse;
import com.jaltanex.ember.counter.dto.CounterSaleRequest;
import com.jaltanex.ember.counter.dto.CounterSaleResponse;
import com.jaltanex.ember.counter.service.CounterSaleService;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.restaurant.service.PlanGateService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Counter sales", description = "Venta directa en mostrador: cobro en efectivo en la caja del operador")
@RestController
@RequestMapping("/counter-sales")
@RequiredArgsConstructor
public class CounterSaleController {

    /**
     * The one plan threshold both endpoints check, so changing it moves the gate for quoting and
     * selling together.
     */
    public static final RestaurantPlan COUNTER_MIN_PLAN = RestaurantPlan.PRO;

    private final CounterSaleService counterSaleService;
    private final PlanGateService planGateService;
    private final UserRepository userRepository;

    @Operation(summary = "Exact total of a counter cart before charging it (WAITER)")
    @PostMapping("/quote")
    @PreAuthorize("hasRole('WAITER')")
    public CounterQuoteResponse quote(@Valid @RequestBody CounterQuoteRequest request) {
        // The gate is called before the service, so pricing runs only once the plan check has
        // returned.
        planGateService.requirePlanAtLeast(TenantContextHolder.requireTenantId(), COUNTER_MIN_PLAN, "counter");
        return counterSaleService.quote(request.items());
    }

    @Operation(summary = "Sell at the counter: charge cash into the caller's open register and send to the kitchen (WAITER)")
    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    @PreAuthorize("hasRole('WAITER')")
    public CounterSaleResponse create(@Valid @RequestBody CounterSaleRequest request,
                                      Authentication authentication) {
        // Read once and reused for both the plan check and the sale, so both use the same tenant.
        UUID tenantId = TenantContextHolder.requireTenantId();
        planGateService.requirePlanAtLeast(tenantId, COUNTER_MIN_PLAN, "counter");
        // The authentication name is used as the email key, and a name with no matching user ends
        // in a not-found error before anything is sold.
        String userId = userRepository.findByEmail(authentication.getName())
                .map(User::getId)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + authentication.getName()));
        // The raw authentication name is passed as well as the resolved id, so the service
        // receives both.
        return counterSaleService.create(tenantId, userId, authentication.getName(), request);
    }
}
