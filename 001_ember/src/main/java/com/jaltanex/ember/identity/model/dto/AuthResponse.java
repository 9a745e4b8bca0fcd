package com.jaltanex.ember.identity.model.dto;

import java.util.UUID;

/**
 * The sign-in answer: the JWT and who it was issued to. {@code restaurantId} is the tenant the
 * token acts in (null for platform operators and accounts without a restaurant).
 */
public record AuthResponse(String token, String email, String name, String role, UUID restaurantId) {
}
