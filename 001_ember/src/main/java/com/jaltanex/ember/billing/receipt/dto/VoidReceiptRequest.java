/*
 * Void body: a reason that is not blank and has at most 300 characters.
 */
package com.jaltanex.ember.billing.receipt.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record VoidReceiptRequest(
        @NotBlank @Size(max = 300) String reason
) {
}
