/*
 * Exercises reservations end to end. Staff book, list and release tables over HTTP, using Bearer
 * tokens from the base class's login. A second test checks that a booking within the hour stops a
 * session from linking that table. Rows that must skip request validation, such as bookings in the
 * past, sessions and tables, are written straight through repositories, inside tenantScope for
 * tenant-scoped ones. Each restaurant's zone is set so that its local clock reads about 08:00
 * whenever the test runs. That keeps "07:00" in the past and "11:00" and "12:30" in the future.
 */
package com.jaltanex.ember.reservation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jaltanex.ember.config.TenantScope;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.reservation.exception.TableReservedException;
import com.jaltanex.ember.reservation.model.Reservation;
import com.jaltanex.ember.reservation.model.ReservationStatus;
import com.jaltanex.ember.reservation.repository.ReservationRepository;
import com.jaltanex.ember.reservation.service.ReservationService;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.session.model.Session;
import com.jaltanex.ember.session.model.SessionStatus;
import com.jaltanex.ember.session.repository.SessionRepository;
import com.jaltanex.ember.session.service.SessionTableService;
import com.jaltanex.ember.settings.model.DiningTables;
import com.jaltanex.ember.settings.repository.DiningTableRepository;
import com.jaltanex.ember.support.IntegrationTest;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class ReservationJobsTest extends IntegrationTest {

    @Autowired DiningTableRepository tables;
    @Autowired ReservationRepository reservations;
    @Autowired ReservationService reservationService;
    @Autowired SessionRepository sessions;
    @Autowired SessionTableService sessionTables;
    /**
     * Runs the repository and service calls that the test makes outside an HTTP request under the
     * given restaurant's tenant id.
     */
    @Autowired TenantScope tenantScope;

    @Test
    void staffBookListAndReleaseTables() throws Exception {
        Restaurant r = morningRestaurant();
        UUID table = table(r, 1);
        User waiter = user(r, Role.WAITER);
        String w = login(waiter);
        String admin = login(user(r, Role.ADMIN));
        // Saved directly 20 minutes in the past, which the HTTP endpoint would refuse. That is
        // past the 15-minute active window pinned in ReservationWindowTest, so the today listing
        // must report it as NO_SHOW.
        Reservation stale = booking(r, table, Instant.now().minus(Duration.ofMinutes(20)));

        // A booking at 11:00 local answers 201 and echoes the table number and the name of the
        // staff member who created it.
        JsonNode booked = read(book(w, table, "11:00", 201));
        assertThat(booked.get("status").asText()).isEqualTo("BOOKED");
        assertThat(booked.get("tableNumber").asInt()).isEqualTo(1);
        assertThat(booked.get("createdByName").asText()).isEqualTo(waiter.getName());
        // 07:00 is about an hour before the local 08:00, so it is refused with 400 and the code
        // RESERVATION_IN_PAST.
        assertThat(read(book(w, table, "07:00", 400)).get("code").asText()).isEqualTo("RESERVATION_IN_PAST");
        // 12:30 is 90 minutes after the 11:00 booking on the same table and still conflicts with
        // 409. So the span the server treats as taken is wider than 90 minutes.
        assertThat(read(book(w, table, "12:30", 409)).get("code").asText()).isEqualTo("RESERVATION_OVERLAP");

        String id = booked.get("id").asText();
        // The listing is searched by id with JSONPath filters, so other rows in the response do
        // not matter.
        mvc.perform(get("/reservations/today").header("Authorization", w))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id=='%s')].status", id).value("BOOKED"))
                .andExpect(jsonPath("$[?(@.id=='%s')].status", stale.getId()).value("NO_SHOW"));
        // The date is taken in the restaurant's own zone rather than UTC. An offset of up to 12
        // hours could otherwise land on a different calendar day.
        String day = LocalDate.now(ZoneId.of(r.getTimezone())).toString();
        // An admin may list by date and sees the customer name, while a waiter gets 403 on the
        // same endpoint even though /today is open to him.
        mvc.perform(get("/reservations?date=" + day).header("Authorization", admin))
                .andExpect(jsonPath("$[?(@.id=='%s')].customerName", id).value("Luis"));
        mvc.perform(get("/reservations?date=" + day).header("Authorization", w)).andExpect(status().isForbidden());

        // OTHER without a note is refused with RELEASE_NOTE_REQUIRED. With a note, the release
        // answers 200, CANCELLED and the releasing waiter's name.
        assertThat(read(release(w, id, Map.of("reason", "OTHER"), 400)).get("code").asText())
                .isEqualTo("RELEASE_NOTE_REQUIRED");
        JsonNode released = read(release(w, id, Map.of("reason", "OTHER", "note", "llamó"), 200));
        assertThat(released.get("status").asText()).isEqualTo("CANCELLED");
        assertThat(released.get("releasedByName").asText()).isEqualTo(waiter.getName());
        // The booking is already CANCELLED, so even ARRIVED, which needs no note, answers 409 with
        // RESERVATION_NOT_ACTIVE.
        assertThat(read(release(w, id, Map.of("reason", "ARRIVED"), 409)).get("code").asText())
                .isEqualTo("RESERVATION_NOT_ACTIVE");
    }

    @Test
    void aTableReservedWithinTheHourCannotBeLinkedAndIsTheNextBooking() {
        Restaurant r = morningRestaurant();
        UUID seated = table(r, 1);
        UUID reserved = table(r, 2);
        User waiter = user(r, Role.WAITER);
        // 30 minutes ahead is inside the one-hour blocking window, so this booking blocks the
        // table now. The one at 150 minutes is outside it.
        Reservation soon = booking(r, reserved, Instant.now().plus(Duration.ofMinutes(30)));
        booking(r, reserved, Instant.now().plus(Duration.ofMinutes(150)));
        // The session is seated at the other table and stores the waiter's email as waiterId,
        // which is what linkTable is called with.
        Session session = tenantScope.call(r.getId(), () -> sessions.save(Session.builder().tenantId(r.getId())
                .tableId(seated).waiterId(waiter.getEmail()).status(SessionStatus.OPEN).maxParticipants(4).build()));

        // Linking the blocked table fails with TableReservedException, whose message names the
        // booking's customer.
        assertThatThrownBy(() -> tenantScope.call(r.getId(),
                () -> sessionTables.linkTable(session.getId(), waiter.getEmail(), reserved)))
                .isInstanceOf(TableReservedException.class).hasMessageContaining("Luis");
        // nextActiveByTable is keyed by table id and picks the earlier booking, soon, over the one
        // 150 minutes ahead.
        assertThat(tenantScope.read(r.getId(), () -> reservationService.nextActiveByTable(r.getId()))
                .get(reserved).getId()).isEqualTo(soon.getId());
    }

    /** A restaurant whose local time is now about 08:00, so the day has room behind and ahead. */
    private Restaurant morningRestaurant() {
        Restaurant r = restaurant(RestaurantPlan.PRO);
        // Finds the whole-hour offset in [-12, 11] that shifts the current UTC hour h to 08. For h
        // = 20: floorMod(0, 24) - 12 = -12, and 20 - 12 = 8. For h = 3: floorMod(17, 24) - 12 = 5,
        // and 3 + 5 = 8. Minutes are untouched, so local time is 08:mm.
        int offset = Math.floorMod(8 - LocalTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        // The id is "Z" for zero or a form like "+05:00", which ZoneId.of parses back when the
        // test computes the local date.
        r.setTimezone(ZoneOffset.ofHours(offset).getId());
        return restaurants.save(r);
    }

    private UUID table(Restaurant r, int number) {
        return tables.save(DiningTables.builder().restaurantId(r.getId()).tableNumber(number).isActive(true).build())
                .getId();
    }

    /**
     * Goes straight to the repository inside the tenant scope, so any time, including a past one,
     * can be stored as BOOKED with party size 2 and customer "Luis".
     */
    private Reservation booking(Restaurant r, UUID table, Instant at) {
        return tenantScope.call(r.getId(), () -> reservations.save(Reservation.builder().tenantId(r.getId())
                .tableId(table).reservedFor(at).partySize(2).customerName("Luis").status(ReservationStatus.BOOKED)
                .createdBy("test").createdAt(Instant.now()).build()));
    }

    /**
     * Sends only a clock time "HH:mm" with no date, for party size 4, and returns the raw body for
     * read.
     */
    private String book(String auth, UUID table, String time, int expected) throws Exception {
        return send(auth, "/reservations", Map.of("tableId", table, "time", time, "partySize", 4,
                "customerName", "Luis"), expected);
    }

    private String release(String auth, String id, Map<String, ?> body, int expected) throws Exception {
        return send(auth, "/reservations/" + id + "/release", body, expected);
    }

    /**
     * Asserts the expected status before returning the body, so callers can parse error codes from
     * 4xx responses.
     */
    private String send(String auth, String path, Object body, int expected) throws Exception {
        return mvc.perform(post(path).header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(body)))
                .andExpect(status().is(expected)).andReturn().getResponse().getContentAsString();
    }
}
