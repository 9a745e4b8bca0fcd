/*
 * New organization name: required, non-blank, at most 120 characters.
 */
package com.jaltanex.ember.organization.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record RenameOrganizationRequest(@NotBlank @Size(max = 120) String name) {
}
