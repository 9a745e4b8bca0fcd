/*
 * Integration tests of counter turn numbering. next counts up from 1 separately for each
 * restaurant, and businessDate picks the calendar day in the restaurant's timezone from a clock
 * passed to the constructor.
 */
package com.jaltanex.ember.counter.service;

import com.jaltanex.ember.counter.repository.CounterTurnRepository;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.support.IntegrationTest;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

/** Counter turns count per restaurant and business day, in the restaurant's timezone. */
class CounterTurnServiceTest extends IntegrationTest {

    @Autowired CounterTurnService turns;
    @Autowired CounterTurnRepository turnRows;
    @Autowired CounterTurnInitializer initializer;

    @Test
    void turnsCountUpPerRestaurant() {
        Restaurant a = restaurant(RestaurantPlan.PRO);
        Restaurant b = restaurant(RestaurantPlan.PRO);
        // Each fresh restaurant starts at 1 and counts on its own: b's first turn is 1 despite a's
        // two.
        assertThat(turns.next(a.getId())).isEqualTo(1);
        assertThat(turns.next(a.getId())).isEqualTo(2);
        assertThat(turns.next(b.getId())).isEqualTo(1);
    }

    @Test
    void businessDayFollowsTheRestaurantTimezoneWithUtcAsFallback() {
        // 03:00 UTC on 1 January is still 31 December in Managua (UTC-6).
        Clock clock = Clock.fixed(Instant.parse("2026-01-01T03:00:00Z"), ZoneOffset.UTC);
        // Built by hand rather than autowired, so the fixed clock replaces the real one.
        CounterTurnService service = new CounterTurnService(turnRows, initializer, restaurants, clock);
        Restaurant managua = restaurant(RestaurantPlan.PRO);
        managua.setTimezone("America/Managua");
        Restaurant broken = restaurant(RestaurantPlan.PRO);
        // This is not a valid zone id, and businessDate falls back to UTC instead of failing.
        broken.setTimezone("Nowhere/Zone");
        restaurants.save(managua);
        restaurants.save(broken);
        assertThat(service.businessDate(managua.getId())).isEqualTo(LocalDate.of(2025, 12, 31));
        // In UTC the fixed instant already falls on the next calendar day.
        assertThat(service.businessDate(broken.getId())).isEqualTo(LocalDate.of(2026, 1, 1));
    }
}
