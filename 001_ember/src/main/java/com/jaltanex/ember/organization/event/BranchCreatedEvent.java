package com.jaltanex.ember.organization.event;

import java.util.UUID;

/**
 * Published when a branch is provisioned, carrying the choice made at creation:
 * whether to copy the menu from the principal. Settings are always copied.
 *
 * @param principalId the source branch (tenant to copy settings and menu from)
 * @param branchId    the newly created sibling branch
 * @param copyMenu    true to copy the menu, false to start the branch with an empty one
 */
public record BranchCreatedEvent(
        UUID principalId,
        UUID branchId,
        boolean copyMenu) {
}
