/*
 * Integration tests of the checks made on each signed-in request. They cover role rules on an
 * accountant-only path and on a platform path, refusal of missing, malformed and outdated tokens,
 * and refusal once a restaurant's paid period has ended. Each test builds its own restaurant and
 * users through the IntegrationTest helpers.
 */
package com.jaltanex.ember.config;

import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.platform.model.PlatformRole;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.support.IntegrationTest;

import java.time.Instant;

import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The request filter and method security that every signed-in job rests on. */
class JwtAuthenticationFilterTest extends IntegrationTest {

    /**
     * A path an accountant may read and a waiter may not, used as the probe in every test.
     */
    private static final String ACCOUNTANT_ONLY = "/cash-shifts/register-operators";

    @Test
    void roleRulesHoldForStaffAndOperators() throws Exception {
        Restaurant r = restaurant(RestaurantPlan.PRO);
        mvc.perform(get(ACCOUNTANT_ONLY).header("Authorization", login(user(r, Role.ACCOUNTANT))))
                .andExpect(status().isOk());
        String waiter = login(user(r, Role.WAITER));
        mvc.perform(get(ACCOUNTANT_ONLY).header("Authorization", waiter)).andExpect(status().isForbidden());
        // Restaurant staff are shut out of platform routes, while a platform operator with the
        // SUPPORT role gets through.
        mvc.perform(get("/platform/ambassadors").header("Authorization", waiter)).andExpect(status().isForbidden());
        mvc.perform(get("/platform/ambassadors").header("Authorization", login(operator(PlatformRole.SUPPORT))))
                .andExpect(status().isOk());
    }

    @Test
    void refusesMissingBadAndRevokedTokens() throws Exception {
        mvc.perform(get(ACCOUNTANT_ONLY)).andExpect(status().isUnauthorized());
        // A value that is not a signed token gets 401, the same as no header at all.
        mvc.perform(get(ACCOUNTANT_ONLY).header("Authorization", "Bearer not.a.jwt"))
                .andExpect(status().isUnauthorized());

        User accountant = user(restaurant(RestaurantPlan.PRO), Role.ACCOUNTANT);
        String token = login(accountant);
        // Raising the stored token version makes the token issued before it stale, though the
        // token string itself is unchanged.
        accountant.setTokenVersion(accountant.getTokenVersion() + 1);
        users.save(accountant);
        mvc.perform(get(ACCOUNTANT_ONLY).header("Authorization", token))
                .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.code").value("INVALID_TOKEN"));
        // A fresh login carries the new version and is accepted again.
        mvc.perform(get(ACCOUNTANT_ONLY).header("Authorization", login(accountant))).andExpect(status().isOk());
    }

    @Test
    void refusesARestaurantWhoseSubscriptionExpired() throws Exception {
        Restaurant r = restaurant(RestaurantPlan.PRO);
        String token = login(user(r, Role.ACCOUNTANT));
        // The token was issued while the plan was valid. Moving the period end into the past
        // refuses it with 403 SUBSCRIPTION_EXPIRED rather than 401.
        r.setPlanPeriodEnd(Instant.now().minusSeconds(60));
        restaurants.save(r);
        mvc.perform(get(ACCOUNTANT_ONLY).header("Authorization", token))
                .andExpect(status().isForbidden()).andExpect(jsonPath("$.code").value("SUBSCRIPTION_EXPIRED"));
    }
}
