/*
 * Cart to be priced: 1 to 100 lines, each also checked against its own constraints through @Valid.
 */
package com.jaltanex.ember.counter.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.List;

public record CounterQuoteRequest(
        @NotEmpty @Size(max = 100) List<@Valid CounterItemRequest> items
) {
}
