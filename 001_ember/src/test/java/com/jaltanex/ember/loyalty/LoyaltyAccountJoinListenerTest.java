/*
 * Checks that a ParticipantJoined event opens one loyalty account per tenant and registered diner.
 * Two joins by the same diner in different sessions still leave a single account with zero points,
 * while a join flagged as a guest (last argument true) leaves none.
 */
package com.jaltanex.ember.loyalty;

import com.jaltanex.ember.loyalty.repository.LoyaltyAccountRepository;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.session.event.ParticipantJoined;
import com.jaltanex.ember.support.IntegrationTest;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;

import static org.assertj.core.api.Assertions.assertThat;

class LoyaltyAccountJoinListenerTest extends IntegrationTest {

    @Autowired ApplicationEventPublisher events;
    @Autowired LoyaltyAccountRepository accounts;

    @Test
    void aRegisteredDinerWhoJoinsGetsOneAccountAndAGuestNone() {
        UUID tenant = restaurant(RestaurantPlan.PRO).getId();
        String diner = unique("diner");
        String guest = unique("guest");

        // The second join uses another session id, so the single account asserted below shows that
        // a repeat join adds no second row.
        events.publishEvent(new ParticipantJoined(tenant, "s1", diner, false));
        events.publishEvent(new ParticipantJoined(tenant, "s2", diner, false));
        events.publishEvent(new ParticipantJoined(tenant, "s1", guest, true));

        // findAll is filtered on the unique diner id because other tests share the database, and
        // singleElement fails if a duplicate account was made.
        assertThat(accounts.findAll()).filteredOn(a -> a.getUserId().equals(diner))
                .singleElement().satisfies(a -> {
                    assertThat(a.getTenantId()).isEqualTo(tenant);
                    assertThat(a.getTotalPoints()).isZero();
                });
        assertThat(accounts.findByTenantIdAndUserId(tenant, guest)).isEmpty();
    }
}
