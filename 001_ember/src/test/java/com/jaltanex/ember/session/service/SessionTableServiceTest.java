/*
 * Drives SessionTableService directly, with the tenant placed on the thread by
 * TenantContextHolder. A session's table is transferred to another waiter, then a second table is
 * linked and unlinked, each step checking who may act and which conflicts are refused. Sessions
 * carry the waiter's email as waiterId, while transferTable takes the new waiter's user id. Each
 * successful change appends an activity entry that is persisted with the session.
 */
package com.jaltanex.ember.session.service;

import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.config.TenantContextHolder;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.session.model.Session;
import com.jaltanex.ember.session.model.SessionActivity;
import com.jaltanex.ember.session.model.SessionStatus;
import com.jaltanex.ember.session.repository.SessionRepository;
import com.jaltanex.ember.settings.model.DiningTables;
import com.jaltanex.ember.settings.repository.DiningTableRepository;
import com.jaltanex.ember.support.IntegrationTest;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Transferring, linking and unlinking the tables of an open session, through the bean. */
class SessionTableServiceTest extends IntegrationTest {

    @Autowired SessionTableService service;
    @Autowired SessionRepository sessions;
    @Autowired DiningTableRepository tables;

    /**
     * Reset by setUp before every test with a fresh PRO restaurant and two waiters.
     */
    private UUID tenant;
    private User first;
    private User second;

    @BeforeEach
    void setUp() {
        Restaurant resto = restaurant(RestaurantPlan.PRO);
        tenant = resto.getId();
        first = user(resto, Role.WAITER);
        second = user(resto, Role.WAITER);
        // Sets the tenant on the current thread so that the repositories and the service act
        // within this restaurant.
        TenantContextHolder.setTenantId(tenant);
    }

    @AfterEach
    void clearTenant() {
        // Clears the tenant after each test so that a later test on the same thread does not
        // inherit it.
        TenantContextHolder.clear();
    }

    @Test
    void tableIsTransferredLinkedAndUnlinked() {
        Session session = open(table(1), first.getEmail());
        // The second waiter does not hold the session, so he cannot transfer it. Only the current
        // waiter may.
        assertThatThrownBy(() -> service.transferTable(session.getId(), second.getEmail(), second.getId()))
                .isInstanceOf(AccessDeniedException.class);
        // The call passes the second waiter's user id, but the session ends up storing his email.
        // Exactly one TABLE_TRANSFERRED entry is logged.
        Session moved = service.transferTable(session.getId(), first.getEmail(), second.getId());
        assertThat(moved.getWaiterId()).isEqualTo(second.getEmail());
        assertThat(moved.getActivityLog()).extracting(SessionActivity::getType)
                .containsExactly(SessionActivity.Type.TABLE_TRANSFERRED);

        UUID extra = table(2);
        // After the transfer the first waiter no longer holds the session, so he may not link. The
        // new holder can, and table 2 appears among the linked numbers.
        assertThatThrownBy(() -> service.linkTable(session.getId(), first.getEmail(), extra))
                .isInstanceOf(AccessDeniedException.class);
        assertThat(service.linkTable(session.getId(), second.getEmail(), extra).linkedTableNumbers()).containsExactly(2);
        // A linked table is occupied for every other session.
        Session neighbour = open(table(3), first.getEmail());
        // The neighbour session is refused the extra table with an IllegalStateException
        // mentioning "occupied".
        assertThatThrownBy(() -> service.linkTable(neighbour.getId(), first.getEmail(), extra))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("occupied");

        Session unlinked = service.unlinkTable(session.getId(), second.getEmail(), extra);
        assertThat(unlinked.getLinkedTables()).isEmpty();
        // Reloaded from the repository, the log shows exactly three entries: transfer, link and
        // unlink. So the failed calls logged nothing and the changes were saved.
        assertThat(sessions.findById(session.getId()).orElseThrow().getActivityLog()).hasSize(3);
        // Unlinking a table that is not linked fails with ResourceNotFoundException rather than
        // doing nothing.
        assertThatThrownBy(() -> service.unlinkTable(session.getId(), second.getEmail(), extra))
                .isInstanceOf(ResourceNotFoundException.class);
    }

    private UUID table(int number) {
        return tables.save(DiningTables.builder().restaurantId(tenant).tableNumber(number).isActive(true).build()).getId();
    }

    /**
     * Saved directly as OPEN with at most 4 participants, without going through the service.
     */
    private Session open(UUID table, String waiterEmail) {
        return sessions.save(Session.builder().tenantId(tenant).tableId(table).waiterId(waiterEmail)
                .status(SessionStatus.OPEN).maxParticipants(4).build());
    }
}
