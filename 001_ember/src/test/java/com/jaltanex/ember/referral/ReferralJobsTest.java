/*
 * Integration tests for referral codes, which belong to either restaurants or ambassadors.
 * Publishing RestaurantCreatedEvent is the main path: with no code the new restaurant only
 * receives a code of its own, which codeOf relies on; with a code it records a PENDING Referral or
 * throws a ReferralException whose code names the rejection. The tests also cover the backfill for
 * restaurants without a code, the admin view of a restaurant's referrals, and the platform
 * endpoints for SUPER_ADMIN and SUPPORT operators, including the audit entries those endpoints
 * leave.
 */
package com.jaltanex.ember.referral;

import com.fasterxml.jackson.databind.JsonNode;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.platform.event.RestaurantCreatedEvent;
import com.jaltanex.ember.platform.model.PlatformOperator;
import com.jaltanex.ember.platform.model.PlatformRole;
import com.jaltanex.ember.platform.repository.PlatformAuditLogRepository;
import com.jaltanex.ember.referral.exception.ReferralException;
import com.jaltanex.ember.referral.model.Ambassador;
import com.jaltanex.ember.referral.model.Referral;
import com.jaltanex.ember.referral.model.ReferralCode;
import com.jaltanex.ember.referral.model.ReferralOwnerType;
import com.jaltanex.ember.referral.repository.AmbassadorRepository;
import com.jaltanex.ember.referral.repository.ReferralCodeRepository;
import com.jaltanex.ember.referral.repository.ReferralRepository;
import com.jaltanex.ember.referral.service.ReferralCodeBackfill;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.support.IntegrationTest;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class ReferralJobsTest extends IntegrationTest {

    @Autowired ReferralCodeRepository codes;
    @Autowired ReferralRepository referrals;
    @Autowired AmbassadorRepository ambassadors;
    @Autowired PlatformAuditLogRepository audit;
    @Autowired ReferralCodeBackfill backfill;
    @Autowired ApplicationEventPublisher events;

    @Test
    void backfillGivesACodeToEveryRestaurantWithoutOne() {
        Restaurant r = restaurant(RestaurantPlan.FREE);
        assertThat(codes.existsByRestaurantId(r.getId())).isFalse();

        // The backfill runs twice, and the second pass must keep the code that the first one
        // assigned.
        backfill.run(null);
        String code = codes.findByRestaurantId(r.getId()).orElseThrow().getCode();
        backfill.run(null);

        // Generated codes are six characters drawn from upper-case letters and the digits 2 to 9.
        assertThat(code).matches("[A-Z2-9]{6}");
        assertThat(codes.findByRestaurantId(r.getId()).orElseThrow().getCode()).isEqualTo(code);
    }

    @Test
    void aCreatedRestaurantWithACodeIsReferredAndTheAdminSeesIt() throws Exception {
        Restaurant referrer = restaurant(RestaurantPlan.PRO);
        String code = codeOf(referrer);
        Restaurant referred = restaurant(RestaurantPlan.ENTERPRISE);

        // The code is sent lower-cased and wrapped in spaces, and it is still expected to match
        // the referrer's code.
        created(referred, " " + code.toLowerCase() + " ");

        // Checked through the referrer's admin, who sees the own code, eligibility and the new
        // PENDING referral.
        mvc.perform(get("/admin/referral").header("Authorization", login(user(referrer, Role.ADMIN))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(code))
                .andExpect(jsonPath("$.eligible").value(true))
                .andExpect(jsonPath("$.referrals[0].restaurantName").value(referred.getName()))
                .andExpect(jsonPath("$.referrals[0].status").value("PENDING"));
        // Enrolment also gives the referred restaurant a code of its own.
        assertThat(codes.existsByRestaurantId(referred.getId())).isTrue();
    }

    @Test
    void enrollmentRefusesIneligibleCodes() {
        Restaurant pro = restaurant(RestaurantPlan.PRO);
        String proCode = codeOf(pro);
        String freeCode = codeOf(restaurant(RestaurantPlan.FREE));
        Ambassador gone = ambassadors.save(Ambassador.builder().name("Gone").active(false).build());
        // Hyphens are stripped and letters upper-cased so that this code passes the format check,
        // which leaves the inactive ambassador as the only reason for the refusal.
        String goneCode = unique("A").replace("-", "").toUpperCase();
        codes.save(ReferralCode.builder().code(goneCode).ownerType(ReferralOwnerType.AMBASSADOR)
                .ambassadorId(gone.getId()).build());

        // A FREE restaurant cannot be referred, even with a valid PRO code.
        assertRefused(restaurant(RestaurantPlan.FREE), proCode, "REFERRAL_PLAN_NOT_ELIGIBLE");
        assertRefused(restaurant(RestaurantPlan.PRO), "a!", "REFERRAL_CODE_INVALID_FORMAT");
        // This code is well formed but belongs to no one.
        assertRefused(restaurant(RestaurantPlan.PRO), "ZZZZ9999ZZZZ", "REFERRAL_CODE_NOT_FOUND");
        // A restaurant cannot use its own code.
        assertRefused(pro, proCode, "REFERRAL_SELF");
        // A code owned by a FREE restaurant gives no referral.
        assertRefused(restaurant(RestaurantPlan.PRO), freeCode, "REFERRAL_REFERRER_NOT_ELIGIBLE");
        assertRefused(restaurant(RestaurantPlan.PRO), goneCode, "REFERRAL_AMBASSADOR_INACTIVE");
    }

    @Test
    void ambassadorsAreCreatedListedDeactivatedAndMailed() throws Exception {
        PlatformOperator superAdmin = operator(PlatformRole.SUPER_ADMIN);
        String su = login(superAdmin);
        String given = unique("C").replace("-", "");

        // The requested code is sent lower-cased and stored upper-cased; since an email is given,
        // creation also mails the code, as the audit check below shows.
        JsonNode amy = read(call(su, post("/platform/ambassadors"), Map.of("name", "Amy",
                "code", given.toLowerCase(), "email", unique("amy") + "@test.local"), 200));
        assertThat(amy.get("code").asText()).isEqualTo(given.toUpperCase());
        // Without a code, one is generated in the same six-character form as restaurant codes.
        JsonNode gen = read(call(su, post("/platform/ambassadors"), Map.of("name", "Gen"), 200));
        assertThat(gen.get("code").asText()).matches("[A-Z2-9]{6}");
        // Reusing the requested code is refused with 409 and REFERRAL_CODE_TAKEN.
        assertThat(read(call(su, post("/platform/ambassadors"), Map.of("name", "Dup", "code", given), 409))
                .get("code").asText()).isEqualTo("REFERRAL_CODE_TAKEN");
        // SUPPORT may list ambassadors but may not create them.
        call(login(operator(PlatformRole.SUPPORT)), post("/platform/ambassadors"), Map.of("name", "X"), 403);

        // The JSONPath filter picks Gen's row by code; Gen has no referrals, so the VOIDED count
        // is 0.
        mvc.perform(get("/platform/ambassadors").header("Authorization", login(operator(PlatformRole.SUPPORT))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.code=='%s')].counts.VOIDED", gen.get("code").asText()).value(0));
        String id = gen.get("id").asText();
        assertThat(read(call(su, patch("/platform/ambassadors/" + id), Map.of("active", false), 200))
                .get("active").asBoolean()).isFalse();
        // Gen has no email yet, so sending the code fails with 400 until an email is set below.
        call(su, post("/platform/ambassadors/" + id + "/send-code"), Map.of(), 400);
        assertThat(read(call(su, patch("/platform/ambassadors/" + id + "/email"),
                Map.of("email", "gen@test.local"), 200)).get("email").asText()).isEqualTo("gen@test.local");
        call(su, post("/platform/ambassadors/" + id + "/send-code"), Map.of(), 204);

        // Only entries from this test's operator are kept, since the audit table is shared by all
        // tests.
        assertThat(audit.findAll().stream().filter(a -> superAdmin.getEmail().equals(a.getOperatorEmail()))
                .map(a -> a.getAction() + " " + a.getNewValue()))
                .contains("AMBASSADOR_CODE_EMAILED " + given.toUpperCase() + " → " + amy.get("email").asText(),
                        "AMBASSADOR_ACTIVE_CHANGED false",
                        "AMBASSADOR_CODE_EMAILED " + gen.get("code").asText() + " → gen@test.local");
    }

    @Test
    void operatorsListMoveAndShowReferrals() throws Exception {
        Restaurant referrer = restaurant(RestaurantPlan.PRO);
        Restaurant referred = restaurant(RestaurantPlan.PRO);
        created(referred, codeOf(referrer));
        Referral referral = referrals.findByReferredRestaurantId(referred.getId()).orElseThrow();
        String su = login(operator(PlatformRole.SUPER_ADMIN));
        String support = login(operator(PlatformRole.SUPPORT));
        String path = "/platform/referrals/" + referral.getId() + "/status";

        // The page size of 500 keeps this referral on the first page despite rows left by other
        // tests.
        mvc.perform(get("/platform/referrals?status=PENDING&size=500").header("Authorization", support))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content[?(@.id=='%s')].referrerName", referral.getId())
                        .value(referrer.getName()));
        // The stored version is 0, so version 7 is refused as stale.
        assertThat(read(call(su, patch(path), Map.of("status", "SECOND_PAYMENT", "version", 7), 409))
                .get("code").asText()).isEqualTo("REFERRAL_STALE");
        // PENDING cannot jump straight to REWARD_APPLIED.
        assertThat(read(call(su, patch(path), Map.of("status", "REWARD_APPLIED", "version", 0), 409))
                .get("code").asText()).isEqualTo("REFERRAL_BAD_TRANSITION");
        // Voiding needs a note, and none is sent.
        assertThat(read(call(su, patch(path), Map.of("status", "VOIDED", "version", 0), 400))
                .get("code").asText()).isEqualTo("REFERRAL_NOTE_REQUIRED");
        // The refused attempts left version 0 untouched; the valid move stamps secondPaymentAt and
        // raises the version to 1.
        JsonNode moved = read(call(su, patch(path), Map.of("status", "SECOND_PAYMENT", "version", 0), 200));
        assertThat(moved.get("secondPaymentAt").isNull()).isFalse();
        assertThat(moved.get("version").asLong()).isEqualTo(1);

        // The referred restaurant shows who referred it and has no referrals of its own.
        mvc.perform(get("/platform/restaurants/" + referred.getId() + "/referral").header("Authorization", support))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.referredBy.status").value("SECOND_PAYMENT"))
                .andExpect(jsonPath("$.referrals").isEmpty());
        mvc.perform(get("/platform/restaurants/" + referrer.getId() + "/referral").header("Authorization", support))
                .andExpect(jsonPath("$.referrals[0].referredRestaurantName").value(referred.getName()));
    }

    private void created(Restaurant r, String referralCode) {
        // Every event uses CLOUD and false for the third argument; only the plan and the code vary
        // between calls.
        events.publishEvent(new RestaurantCreatedEvent(r.getId(), r.getPlan(), false, referralCode,
                DeploymentMode.CLOUD));
    }

    /**
     * Publishing the event without a code gives the restaurant its own code, which is then read
     * back.
     */
    private String codeOf(Restaurant r) {
        created(r, null);
        return codes.findByRestaurantId(r.getId()).orElseThrow().getCode();
    }

    private void assertRefused(Restaurant r, String code, String error) {
        // The check reads the exception's code field rather than its message.
        assertThatThrownBy(() -> created(r, code)).isInstanceOf(ReferralException.class)
                .extracting("code").isEqualTo(error);
    }

    /**
     * Sends the body as JSON with the given authorization and method, checks the status and
     * returns the raw response body.
     */
    private String call(String auth, MockHttpServletRequestBuilder request, Object body, int expected)
            throws Exception {
        return mvc.perform(request.header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(body)))
                .andExpect(status().is(expected)).andReturn().getResponse().getContentAsString();
    }
}
