package com.jaltanex.ember.identity.dto;

import jakarta.validation.constraints.NotBlank;

/**
 * Sign-in request body.
 */
public record LoginRequest(@NotBlank String email, @NotBlank String password) {
}
