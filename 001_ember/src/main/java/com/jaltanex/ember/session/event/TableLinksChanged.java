/*
 * Event announcing that one table was linked to or unlinked from a session. linkedNumbers holds
 * the list after the change, so an unlink carries the tables that are still linked.
 */
package com.jaltanex.ember.session.event;

import java.util.List;
import java.util.UUID;

/** The linked tables of a session changed; carries the numbers linked after the change. */
public record TableLinksChanged(UUID tenantId, String sessionId, UUID tableId,
                                List<Integer> linkedNumbers, boolean linked) {

    /**
     * The factories fix the linked flag, true here and false in unlinked, and keep the list as
     * passed.
     */
    public static TableLinksChanged linked(UUID tenantId, String sessionId, UUID tableId,
                                           List<Integer> linkedNumbers) {
        return new TableLinksChanged(tenantId, sessionId, tableId, linkedNumbers, true);
    }

    public static TableLinksChanged unlinked(UUID tenantId, String sessionId, UUID tableId,
                                             List<Integer> linkedNumbers) {
        return new TableLinksChanged(tenantId, sessionId, tableId, linkedNumbers, false);
    }
}
