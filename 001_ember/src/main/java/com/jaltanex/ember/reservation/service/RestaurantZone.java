package com.jaltanex.ember.reservation.service;

import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Today means the restaurant's calendar day, not the server's: a booking time
 * and "today" both resolve in the tenant's configured zone. UTC is the
 * fallback for a missing or unparseable zone — never a failure.
 */
@Component
@RequiredArgsConstructor
public class RestaurantZone {

    /**
     * Lookup by tenant id, so the restaurant id must equal the tenant id.
     */
    private final RestaurantRepository restaurants;

    /**
     * Example: "Europe/Paris" parses; a blank, garbage or null value falls back to UTC and makes
     * every local time read as UTC.
     */
    public ZoneId zoneOf(final UUID tenantId) {
        final String timezone = restaurants.findById(tenantId)
                .map(Restaurant::getTimezone)
                .orElse("UTC");
        try {
            // Catching NullPointerException covers a restaurant row whose timezone column is null.
            return ZoneId.of(timezone);
        } catch (DateTimeException | NullPointerException unknownZone) {
            return ZoneOffset.UTC;
        }
    }
}
