package com.jaltanex.ember.identity.dto;

import com.jaltanex.ember.identity.model.Role;

import jakarta.validation.constraints.NotNull;

/**
 * Request body for changing a user's role. The role is required.
 */
public record UpdateUserRoleRequest(@NotNull Role role) {
}
