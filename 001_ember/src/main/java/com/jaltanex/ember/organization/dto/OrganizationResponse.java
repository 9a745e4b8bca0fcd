package com.jaltanex.ember.organization.dto;

import java.util.List;
import java.util.UUID;

/** An organization and its branches. */
public record OrganizationResponse(UUID id, String name, List<BranchResponse> branches) {
}
