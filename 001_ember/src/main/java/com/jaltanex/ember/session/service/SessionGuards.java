/*
 * Provides static precondition checks shared by the session services. None returns a value; each
 * throws when its rule fails. A waiter other than the assigned one gets an AccessDeniedException,
 * and a non-open session or an occupied table gets an IllegalStateException.
 */
package com.jaltanex.ember.session.service;

import com.jaltanex.ember.session.model.Session;
import com.jaltanex.ember.session.model.SessionStatus;
import com.jaltanex.ember.session.repository.SessionRepository;
import com.jaltanex.ember.settings.model.DiningTables;

import java.util.UUID;

import org.springframework.security.access.AccessDeniedException;

/** Reusable preconditions for seat / link / table mutations. */
final class SessionGuards {

    private SessionGuards() {
    }

    static void requireAssignedWaiter(Session session, String waiterEmail) {
        // This is an exact, case-sensitive string comparison of the stored waiter id against the
        // caller's email.
        if (!session.getWaiterId().equals(waiterEmail)) {
            throw new AccessDeniedException("Only the assigned waiter can manage this table's seats");
        }
    }

    static void requireOpen(Session session) {
        if (session.getStatus() != SessionStatus.OPEN) {
            throw new IllegalStateException("Session is not open: " + session.getId());
        }
    }

    /** The table must not already host an open session. */
    static void requireTableFree(SessionRepository sessionRepository, UUID tenantId, DiningTables table) {
        // Loads all of the tenant's OPEN sessions and looks up this table's id in the map that
        // TableOccupancy.byTable builds from them. The work therefore grows with the number of
        // open sessions.
        Session occupant = TableOccupancy.byTable(
                sessionRepository.findByTenantIdAndStatus(tenantId, SessionStatus.OPEN)).get(table.getId());
        if (occupant != null) {
            throw new IllegalStateException("Table " + table.getTableNumber() + " is already occupied");
        }
    }
}
