/*
 * Handles waiter-side table operations on open sessions: handing a session to another waiter, and
 * linking or unlinking extra tables. Each operation loads the session through SessionService and
 * checks that it is OPEN and that the caller is its assigned waiter. It then changes the waiter id
 * or the linked-table list, appends an activity entry, saves, and publishes an event only after
 * the save returns. linkTable runs its checks and save inside the target table's lock from
 * TableLock.
 */
package com.jaltanex.ember.session.service;

import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.reservation.service.ReservationGuard;
import com.jaltanex.ember.session.event.TableLinksChanged;
import com.jaltanex.ember.session.event.TableTransferred;
import com.jaltanex.ember.session.model.LinkedTable;
import com.jaltanex.ember.session.model.Session;
import com.jaltanex.ember.session.model.SessionActivity;
import com.jaltanex.ember.session.model.SessionStatus;
import com.jaltanex.ember.session.repository.SessionRepository;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SessionTableService {

    private final SessionService sessionService;
    private final SessionRepository sessionRepository;
    private final TableLock tableLock;
    private final ApplicationEventPublisher eventPublisher;
    private final UserRepository userRepository;
    private final ReservationGuard reservationGuard;

    /**
     * Transfers an open session to another active WAITER. Only the current waiter may transfer the
     * table. Publishes {@link TableTransferred}.
     */
    public Session transferTable(String sessionId, String callerEmail, String targetWaiterId) {
        Session session = sessionService.findById(sessionId);
        // The status is checked before the caller, so a non-open session fails with
        // IllegalStateException even when the caller is not its waiter.
        if (session.getStatus() != SessionStatus.OPEN) {
            throw new IllegalStateException("Only an open table can be transferred");
        }
        if (!callerEmail.equals(session.getWaiterId())) {
            throw new AccessDeniedException("Only the current waiter can transfer this table");
        }

        // The target is looked up by user id, but the session's waiterId is compared against and
        // replaced with the user's email.
        User target = userRepository.findById(targetWaiterId)
                .orElseThrow(() -> new IllegalArgumentException("Target waiter not found"));
        // Rejects users who are not WAITERs, users whose active flag is false or null, and the
        // waiter who already holds the table.
        if (target.getRole() != Role.WAITER
                || !Boolean.TRUE.equals(target.getActive())
                || target.getEmail().equals(session.getWaiterId())) {
            throw new IllegalArgumentException("Invalid transfer target");
        }

        // The previous waiter is captured before the overwrite because the event reports both ends
        // of the transfer.
        String from = session.getWaiterId();
        session.setWaiterId(target.getEmail());
        session.getActivityLog().add(SessionActivity.builder()
                .type(SessionActivity.Type.TABLE_TRANSFERRED)
                .participantName(target.getName())
                .timestamp(LocalDateTime.now())
                .build());

        Session saved = sessionRepository.save(session);
        eventPublisher.publishEvent(new TableTransferred(
                saved.getTenantId(), saved.getId(), saved.getTableId(),
                from, target.getEmail(), target.getName()));
        return saved;
    }

    /**
     * Links an additional table while holding the target table's lock. Only the assigned waiter;
     * target must be active, free of open sessions, and not reservation-blocked.
     */
    public Session linkTable(String sessionId, String callerEmail, UUID targetTableId) {
        // The tenant is read before taking the lock because requireTableFree inside the lambda
        // needs it.
        UUID tenantId = TenantContextHolder.requireTenantId();
        Session saved = tableLock.withTableLock(targetTableId, target -> {
            // The session is loaded inside the lock, so the guards and the save all work on state
            // read while the lock is held.
            Session session = sessionService.findById(sessionId);
            SessionGuards.requireAssignedWaiter(session, callerEmail);
            SessionGuards.requireOpen(session);

            // Boolean.TRUE.equals treats a null active flag as inactive.
            if (!Boolean.TRUE.equals(target.getIsActive())) {
                throw new IllegalStateException("Table " + target.getTableNumber() + " is not active");
            }
            SessionGuards.requireTableFree(sessionRepository, tenantId, target);
            reservationGuard.assertNotBlocked(target.getId());

            LocalDateTime now = LocalDateTime.now();
            session.getLinkedTables().add(LinkedTable.builder()
                    .tableId(target.getId())
                    .tableNumber(target.getTableNumber())
                    .linkedAt(now)
                    .build());
            // The note is the table number with an "M" prefix; for example, table 7 is logged as
            // "M7".
            session.getActivityLog().add(SessionActivity.builder()
                    .type(SessionActivity.Type.TABLE_LINKED)
                    .note("M" + target.getTableNumber())
                    .timestamp(now)
                    .build());
            return sessionRepository.save(session);
        });

        // The event is published after withTableLock returns, outside the lock.
        eventPublisher.publishEvent(TableLinksChanged.linked(saved.getTenantId(), saved.getId(),
                saved.getTableId(), saved.linkedTableNumbers()));
        return saved;
    }

    /** Unlinks an additional table. Only the assigned waiter; the table must be linked. */
    public Session unlinkTable(String sessionId, String callerEmail, UUID tableId) {
        // Unlike linking, unlinking takes no table lock.
        Session session = sessionService.findById(sessionId);
        SessionGuards.requireAssignedWaiter(session, callerEmail);
        SessionGuards.requireOpen(session);

        // Finds the first linked entry with this table id and throws ResourceNotFoundException
        // when the table is not linked.
        LinkedTable removed = session.getLinkedTables().stream()
                .filter(l -> l.getTableId().equals(tableId))
                .findFirst()
                .orElseThrow(() -> new ResourceNotFoundException(
                        "Table is not linked to this session: " + tableId));
        session.getLinkedTables().remove(removed);
        session.getActivityLog().add(SessionActivity.builder()
                .type(SessionActivity.Type.TABLE_UNLINKED)
                .note("M" + removed.getTableNumber())
                .timestamp(LocalDateTime.now())
                .build());

        Session saved = sessionRepository.save(session);
        eventPublisher.publishEvent(TableLinksChanged.unlinked(saved.getTenantId(), saved.getId(),
                saved.getTableId(), saved.linkedTableNumbers()));
        return saved;
    }
}
