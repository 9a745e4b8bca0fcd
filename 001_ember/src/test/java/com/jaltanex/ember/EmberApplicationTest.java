/*
 * Boots the full application through IntegrationTest and checks that GET /organization without an
 * Authorization header answers 401.
 */
package com.jaltanex.ember;

import com.jaltanex.ember.support.IntegrationTest;

import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class EmberApplicationTest extends IntegrationTest {

    @Test
    void programStartsAndRefusesAnUnsignedCaller() throws Exception {
        mvc.perform(get("/organization")).andExpect(status().isUnauthorized());
    }
}
