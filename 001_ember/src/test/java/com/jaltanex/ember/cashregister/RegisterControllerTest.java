/*
 * Drives the cash register endpoints over HTTP with MockMvc, acting as one restaurant's accountant
 * and two of its waiters, each identified by the Authorization value that login returns. setUp
 * builds the restaurant, the three users and an OPEN cash shift with room for two registers, then
 * keeps the shift id and its registers path for every request. The first test takes one register
 * from PREPARED through OPEN and two transfers to CLOSED. The second drives the PIN lockout, and
 * the third covers the actions only the accountant may take.
 */
package com.jaltanex.ember.cashregister;

import com.fasterxml.jackson.databind.JsonNode;
import com.jaltanex.ember.cashregister.model.CashShift;
import com.jaltanex.ember.cashregister.model.CashShiftStatus;
import com.jaltanex.ember.cashregister.repository.CashShiftRepository;
import com.jaltanex.ember.cashregister.service.RegisterService;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.support.IntegrationTest;

import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The ten /cash-shifts register endpoints, as an accountant and two waiters of one restaurant. */
class RegisterControllerTest extends IntegrationTest {

    @Autowired CashShiftRepository shifts;
    @Autowired RegisterService registerService;

    private User waiter;
    private User other;
    /**
     * Authorization header values from login: acc for the accountant, w1 for waiter and w2 for
     * other.
     */
    private String acc;
    private String w1;
    private String w2;
    private String base;
    private Long shiftId;

    @BeforeEach
    void setUp() throws Exception {
        Restaurant resto = restaurant(RestaurantPlan.PRO);
        waiter = user(resto, Role.WAITER);
        other = user(resto, Role.WAITER);
        acc = login(user(resto, Role.ACCOUNTANT));
        w1 = login(waiter);
        w2 = login(other);
        // The shift is written straight to the repository as already OPEN with registerCount 2,
        // which the third test raises to 3 before it uses slot 3.
        shiftId = shifts.save(CashShift.builder().tenantId(resto.getId()).status(CashShiftStatus.OPEN)
                .registerCount(2).openedAt(LocalDateTime.now()).build()).getId();
        base = "/cash-shifts/" + shiftId + "/registers";
    }

    @Test
    void registerIsPreparedOpenedWithPinTransferredAndClosedBlind() throws Exception {
        // The accountant prepares slot 1 for waiter with a float of 100; id() also demands 201 and
        // returns the new register's id.
        long id = id(call(acc, post(base), "{\"slot\":1,\"openingFloat\":100,\"assignedOperatorId\":\"" + waiter.getId() + "\"}")
                .andExpect(status().isCreated()).andExpect(jsonPath("$.status").value("PREPARED")));
        // One live register per operator, one per slot.
        call(acc, post(base), "{\"slot\":2,\"openingFloat\":0,\"assignedOperatorId\":\"" + waiter.getId() + "\"}")
                .andExpect(status().isConflict());
        // Here the operator is free but slot 1 is held, so this conflict comes from the slot
        // alone.
        call(acc, post(base), "{\"slot\":1,\"openingFloat\":0,\"assignedOperatorId\":\"" + other.getId() + "\"}")
                .andExpect(status().isConflict());
        mvc.perform(get("/cash-shifts/current/my-register").header("Authorization", w1))
                .andExpect(jsonPath("$.id").value(id));

        String reg = base + "/" + id;
        // Only the assigned operator may open the register: other is refused with 403 even with
        // the right PIN.
        call(w2, post(reg + "/open"), "{\"secret\":\"" + PIN + "\",\"countedFloat\":100}").andExpect(status().isForbidden());
        // A counted float of 90 against the prepared 100 is refused with 400, so the opening count
        // must equal the float.
        call(w1, post(reg + "/open"), "{\"secret\":\"" + PIN + "\",\"countedFloat\":90}").andExpect(status().isBadRequest());
        call(w1, post(reg + "/open"), "{\"secret\":\"" + PIN + "\",\"countedFloat\":100.00,"
                + "\"breakdown\":[{\"denominationId\":\"NIO_B_100\",\"quantity\":1}]}")
                .andExpect(jsonPath("$.status").value("OPEN"));

        call(acc, post(reg + "/transfer"), "{\"direction\":\"TO_REGISTER\",\"amount\":30,\"reason\":\"Cambio\"}")
                .andExpect(status().isNoContent());
        // The register holds 100 + 30 = 130, so taking out 131 is refused with 400.
        call(acc, post(reg + "/transfer"), "{\"direction\":\"FROM_REGISTER\",\"amount\":131,\"reason\":\"Retiro\"}")
                .andExpect(status().isBadRequest());
        call(acc, post(reg + "/transfer"), "{\"direction\":\"FROM_REGISTER\",\"amount\":10,\"reason\":\"Retiro\"}")
                .andExpect(status().isNoContent());
        mvc.perform(get("/cash-shifts/current/my-register/payments").header("Authorization", w1))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(0));

        call(w2, post(reg + "/close"), "{\"countedCash\":115}").andExpect(status().isForbidden());
        // Expected cash is 100 + 30 - 10 = 120, and the variance (counted minus expected) is 115 -
        // 120 = -5. The two accepted transfers are the only movements, because the refused 131 is
        // not recorded.
        call(w1, post(reg + "/close"), "{\"countedCash\":115}")
                .andExpect(jsonPath("$.status").value("CLOSED"))
                .andExpect(jsonPath("$.expectedCash").value(120.0))
                .andExpect(jsonPath("$.variance").value(-5.0))
                .andExpect(jsonPath("$.movements.length()").value(2));
        // The service keeps one closing response for the shift, and it carries the counted 115.
        assertThat(registerService.responsesFor(shiftId)).singleElement()
                .satisfies(r -> assertThat(r.countedCash()).isEqualByComparingTo("115"));
    }

    @Test
    void wrongPinIsRefusedUntilTheLockout() throws Exception {
        long id = id(call(acc, post(base), "{\"slot\":1,\"openingFloat\":0,\"assignedOperatorId\":\"" + waiter.getId() + "\"}"));
        for (int i = 0; i < 5; i++) {
            call(w1, post(base + "/" + id + "/open"), "{\"secret\":\"0000\",\"countedFloat\":0}")
                    .andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("INVALID_PIN"));
        }
        // After five failures even the correct PIN gets 423 PIN_LOCKED, so the lockout is checked
        // before the PIN itself.
        call(w1, post(base + "/" + id + "/open"), "{\"secret\":\"" + PIN + "\",\"countedFloat\":0}")
                .andExpect(status().isLocked()).andExpect(jsonPath("$.code").value("PIN_LOCKED"));
    }

    @Test
    void accountantCancelsRaisesCountForceClosesAndListsOperators() throws Exception {
        // Two entries, the number of waiters made in setUp; a waiter asking for the list gets 403.
        mvc.perform(get("/cash-shifts/register-operators").header("Authorization", acc))
                .andExpect(jsonPath("$.length()").value(2));
        mvc.perform(get("/cash-shifts/register-operators").header("Authorization", w1))
                .andExpect(status().isForbidden());

        long prepared = id(call(acc, post(base), "{\"slot\":1,\"openingFloat\":50,\"assignedOperatorId\":\"" + other.getId() + "\"}"));
        // Cancelling takes an empty body, and a second cancel of the same register is a 409
        // conflict.
        call(acc, post(base + "/" + prepared + "/cancel"), "").andExpect(jsonPath("$.status").value("CANCELLED"));
        call(acc, post(base + "/" + prepared + "/cancel"), "").andExpect(status().isConflict());

        String count = "/cash-shifts/" + shiftId + "/register-count";
        // Lowering the count from 2 to 1 is refused with 400.
        call(acc, put(count), "{\"registerCount\":1}").andExpect(status().isBadRequest());
        // Raising the count to 3 succeeds, and the response still lists the cancelled register.
        call(acc, put(count), "{\"registerCount\":3}")
                .andExpect(jsonPath("$.registerCount").value(3)).andExpect(jsonPath("$.registers.length()").value(1));

        long id = id(call(acc, post(base), "{\"slot\":3,\"openingFloat\":0,\"assignedOperatorId\":\"" + waiter.getId() + "\"}"));
        call(w1, post(base + "/" + id + "/open"), "{\"secret\":\"" + PIN + "\",\"countedFloat\":0}").andExpect(status().isOk());
        // Force-closing needs notes, and a single space is refused as blank with 400.
        call(acc, post(base + "/" + id + "/force-close"), "{\"countedCash\":5,\"notes\":\" \"}").andExpect(status().isBadRequest());
        // Expected cash is the float of 0, so counting 5 gives a variance of 5 - 0 = 5.
        call(acc, post(base + "/" + id + "/force-close"), "{\"countedCash\":5,\"notes\":\"Ausente\"}")
                .andExpect(jsonPath("$.forceClosed").value(true)).andExpect(jsonPath("$.variance").value(5.0));
    }

    private ResultActions call(String auth, MockHttpServletRequestBuilder request,
                               String body) throws Exception {
        return mvc.perform(request.header("Authorization", auth).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    /**
     * Fails the test unless the status is 201, then parses the body with read and returns its
     * numeric id field.
     */
    private long id(ResultActions result) throws Exception {
        JsonNode node = read(result.andExpect(status().isCreated()).andReturn().getResponse().getContentAsString());
        return node.get("id").asLong();
    }
}
