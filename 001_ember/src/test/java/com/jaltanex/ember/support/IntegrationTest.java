/*
 * Base for the Spring Boot integration tests. It boots the full context under the "test" profile
 * with MockMvc and points the program's mail settings at a local ResendStub started when the class
 * loads. Helpers insert restaurants, staff users and platform operators with random suffixes, so
 * tests sharing one database do not clash on names, slugs or emails. Every account is hashed from
 * the same PASSWORD (and PIN for staff), so login needs only the email. login posts to the
 * program's own auth endpoints and returns a ready Authorization header value.
 */
package com.jaltanex.ember.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.platform.model.PlatformOperator;
import com.jaltanex.ember.platform.model.PlatformRole;
import com.jaltanex.ember.platform.repository.PlatformOperatorRepository;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.restaurant.model.RestaurantStatus;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import stubs.ResendStub;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The started program (cloud) against the test database, with rows that each test inserts under
 * unique names, and sign-in through the program's own login.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class IntegrationTest {

    /**
     * Plain values hashed into every user and operator. The same MAIL_KEY is handed both to the
     * stub and to the program's settings.
     */
    protected static final String PASSWORD = "secret-pass";
    protected static final String PIN = "4321";
    protected static final String MAIL_KEY = "re_test_key";

    /** The mail stand-in (stubs.ResendStub, see README) on a free port; the program's mail goes to it. */
    protected static ResendStub mail = startMail(0);

    /**
     * Port 0 lets the system pick a free port, which is later read back with port(). IOException
     * is rethrown unchecked because a static field initializer cannot throw checked exceptions.
     */
    protected static ResendStub startMail(int port) {
        try {
            return ResendStub.start(port, MAIL_KEY);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Calling this static method first initializes the class, so the stub is already running and
     * its port known when the properties are registered.
     */
    @DynamicPropertySource
    static void mailStandIn(DynamicPropertyRegistry registry) {
        registry.add("ember.mail.resend-api-key", () -> MAIL_KEY);
        registry.add("ember.mail.resend-base-url", () -> "http://localhost:" + mail.port());
    }

    @Autowired protected MockMvc mvc;
    @Autowired protected ObjectMapper json;
    @Autowired protected RestaurantRepository restaurants;
    @Autowired protected UserRepository users;
    @Autowired protected PlatformOperatorRepository operators;
    @Autowired protected PasswordEncoder passwordEncoder;

    /**
     * Appends the first 8 characters of a random UUID, for example "r-1a2b3c4d".
     */
    protected static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * ACTIVE, in UTC, with the slug reused in the name.
     */
    protected Restaurant restaurant(RestaurantPlan plan) {
        String slug = unique("r");
        return restaurants.save(Restaurant.builder().name("Resto " + slug).slug(slug).plan(plan)
                .status(RestaurantStatus.ACTIVE).timezone("UTC").build());
    }

    protected User user(Restaurant restaurant, Role role) {
        return users.save(User.builder().restaurantId(restaurant).name(role + " " + unique("u"))
                .email(unique(role.name().toLowerCase()) + "@test.local")
                .passwordHash(passwordEncoder.encode(PASSWORD)).pinHash(passwordEncoder.encode(PIN))
                .role(role).build());
    }

    /**
     * Same pattern for platform operators, which have a role but no restaurant or PIN.
     */
    protected PlatformOperator operator(PlatformRole role) {
        return operators.save(PlatformOperator.builder().email(unique("op") + "@test.local")
                .passwordHash(passwordEncoder.encode(PASSWORD)).role(role).build());
    }

    /** Signs a staff user in and answers the "Bearer ..." header value. */
    protected String login(User user) throws Exception {
        return signIn("/auth/login", user.getEmail());
    }

    /**
     * Operators sign in at the separate platform endpoint but get the same kind of header value.
     */
    protected String login(PlatformOperator operator) throws Exception {
        return signIn("/auth/platform/login", operator.getEmail());
    }

    /**
     * Requires 200 and reads the "token" field of the response, prefixed with "Bearer ".
     */
    private String signIn(String path, String email) throws Exception {
        String body = mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(Map.of("email", email, "password", PASSWORD))))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return "Bearer " + json.readTree(body).get("token").asText();
    }

    /**
     * Parses a response body into a tree so tests can read fields such as "code" or "status".
     */
    protected JsonNode read(String body) throws Exception {
        return json.readTree(body);
    }
}
