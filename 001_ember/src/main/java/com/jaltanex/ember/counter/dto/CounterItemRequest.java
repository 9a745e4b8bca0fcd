/*
 * One cart line: a required menu item id, optional selected option ids, and a quantity from 1 to
 * 50.
 */
package com.jaltanex.ember.counter.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.util.List;

public record CounterItemRequest(
        @NotNull Long menuItemId,
        List<Long> selectedOptionIds,
        @Min(1) @Max(50) int quantity
) {
}
