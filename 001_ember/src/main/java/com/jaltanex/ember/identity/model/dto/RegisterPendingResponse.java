package com.jaltanex.ember.identity.model.dto;

/**
 * Registration response body when the new account needs email verification
 * before login.
 */
public record RegisterPendingResponse(boolean verificationRequired, String email) {
}
