package com.jaltanex.ember.identity;

import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.platform.model.PlatformRole;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.support.IntegrationTest;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Posts JSON credentials through MockMvc to the staff login and the platform operator login, using
 * accounts from IntegrationTest helpers with the shared PASSWORD. A successful staff login returns
 * a token, the role and the restaurant id. A wrong password gives 401 on either endpoint, and an
 * unverified customer gets 403 with code EMAIL_NOT_VERIFIED even with the right password.
 */
class SignInTest extends IntegrationTest {

    @Test
    void staffAndOperatorsSignIn() throws Exception {
        Restaurant r = restaurant(RestaurantPlan.FREE);
        User admin = user(r, Role.ADMIN);
        mvc.perform(post("/auth/login").contentType(MediaType.APPLICATION_JSON).content(body(admin.getEmail(), PASSWORD)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.token").isNotEmpty())
                .andExpect(jsonPath("$.role").value("ADMIN"))
                .andExpect(jsonPath("$.restaurantId").value(r.getId().toString()));
        // The login helper returns an Authorization header value, so an operator login must
        // produce a Bearer token.
        assertThat(login(operator(PlatformRole.SUPER_ADMIN))).startsWith("Bearer ");
    }

    @Test
    void refusesAWrongPasswordAndAnUnverifiedCustomer() throws Exception {
        Restaurant r = restaurant(RestaurantPlan.FREE);
        mvc.perform(post("/auth/login").contentType(MediaType.APPLICATION_JSON)
                        .content(body(user(r, Role.WAITER).getEmail(), "wrong")))
                .andExpect(status().isUnauthorized());
        mvc.perform(post("/auth/platform/login").contentType(MediaType.APPLICATION_JSON)
                        .content(body(operator(PlatformRole.SUPPORT).getEmail(), "wrong")))
                .andExpect(status().isUnauthorized());
        // The flag is cleared after the user is created. The right password then yields 403
        // instead of 200, showing that the unverified email alone blocks sign-in.
        User customer = user(r, Role.CUSTOMER);
        customer.setEmailVerified(false);
        users.save(customer);
        mvc.perform(post("/auth/login").contentType(MediaType.APPLICATION_JSON).content(body(customer.getEmail(), PASSWORD)))
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("EMAIL_NOT_VERIFIED"));
    }

    /**
     * Map.of rejects null values, so neither argument may be null; the shared json mapper
     * serialises the map.
     */
    private String body(String email, String password) throws Exception {
        return json.writeValueAsString(Map.of("email", email, "password", password));
    }
}
