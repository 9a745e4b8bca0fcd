/*
 * Body of a counter cash sale: a required idempotency key of up to 64 characters, 1 to 100
 * validated lines, optional takeaway and customer name, and cash received that is required and not
 * negative.
 */
package com.jaltanex.ember.counter.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;

public record CounterSaleRequest(
        @NotBlank @Size(max = 64) String idempotencyKey,
        @NotEmpty @Size(max = 100) List<@Valid CounterItemRequest> items,
        Boolean takeaway,
        @Size(max = 120) String customerName,
        @NotNull @DecimalMin("0.00") BigDecimal cashReceived
) {
}
