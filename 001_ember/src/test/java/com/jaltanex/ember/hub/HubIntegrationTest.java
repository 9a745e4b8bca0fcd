/*
 * Runs the application with the hub profile. The hub state file and the referral cache file sit in
 * a temporary folder, and a freshly generated RSA private key is handed to the licence issuer
 * through dynamic properties. Tests mark the hub as activated for a restaurant by writing the
 * state file with activate, or as unactivated by deleting it, so each test that relies on that
 * file sets it up first. Anything the issuer signs is checked with the public key, either by
 * LicenseKeyParser or by verifies, which rebuilds the newline-joined message text.
 */
package com.jaltanex.ember.hub;

import com.jaltanex.ember.hub.control.FirstRunCredentialHolder;
import com.jaltanex.ember.hub.license.EquipmentCode;
import com.jaltanex.ember.hub.license.InvalidLicenseException;
import com.jaltanex.ember.hub.license.LicenseKey;
import com.jaltanex.ember.hub.license.LicenseKeyParser;
import com.jaltanex.ember.hub.license.OfflineGrant;
import com.jaltanex.ember.hub.provisioning.HubAdminPasswordReset;
import com.jaltanex.ember.hub.sync.ReferralCacheStore;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.licensing.repository.HubActivationRepository;
import com.jaltanex.ember.licensing.service.LicenseIssuingService;
import com.jaltanex.ember.licensing.service.OfflineHubRegistrationService;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.support.IntegrationTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/** The Hub variant (profile hub) with its state and cache files in a temporary folder and a licence key of its own. */
@ActiveProfiles({"test", "hub"})
class HubIntegrationTest extends IntegrationTest {

    // Shared by every test in the class and by the property suppliers, so state and cache files
    // outlive a single test.
    static final Path DIR;
    // Generated once, when the class loads: the private key configures the issuer and the public
    // key verifies everything it signs.
    static final KeyPair KEYS;

    static {
        // A static initializer cannot throw checked exceptions, so a failure here is wrapped and
        // makes the class fail to load.
        try {
            DIR = Files.createTempDirectory("ember-hub-test");
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEYS = generator.generateKeyPair();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    // Runs before the application context starts, so the hub beans see these file paths and the
    // Base64 text of the key's default encoding. The suppliers read DIR lazily, after the static
    // block has set it.
    @DynamicPropertySource
    static void hub(DynamicPropertyRegistry registry) {
        registry.add("ember.hub.state-file", () -> DIR.resolve("hub-state.json").toString());
        registry.add("ember.hub.referral-cache-file", () -> DIR.resolve("referral-cache.json").toString());
        registry.add("hub.license.private-key",
                () -> Base64.getEncoder().encodeToString(KEYS.getPrivate().getEncoded()));
    }

    @Autowired ReferralCacheStore referralCache;
    @Autowired HubAdminPasswordReset passwordReset;
    @Autowired LicenseIssuingService issuer;
    @Autowired OfflineHubRegistrationService registration;
    @Autowired HubActivationRepository activations;

    @Test
    void adminReadsTheCachedReferralSnapshot() throws Exception {
        Restaurant restaurant = restaurant(RestaurantPlan.FREE);
        String admin = login(user(restaurant, Role.ADMIN));
        // Clears any cache left by an earlier test, so the first request must answer with an empty
        // referrals list rather than fail.
        Files.deleteIfExists(DIR.resolve("referral-cache.json"));
        mvc.perform(get("/admin/referral").header("Authorization", admin))
                .andExpect(status().isOk()).andExpect(jsonPath("$.referrals").isEmpty());

        // After one snapshot is saved, the endpoint must return its code, its item and its sync
        // time exactly, which shows that it serves what the store saved.
        referralCache.save("CASA-42", List.of(new ReferralCacheStore.Item("Bar Sol", "2026-01-02T10:00:00Z", "ACTIVE")),
                Instant.parse("2026-02-01T09:00:00Z"));
        mvc.perform(get("/admin/referral").header("Authorization", admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value("CASA-42"))
                .andExpect(jsonPath("$.referrals[0].restaurantName").value("Bar Sol"))
                .andExpect(jsonPath("$.syncedAt").value("2026-02-01T09:00:00Z"));
        // A waiter of the same restaurant gets 403, so access depends on role and not only on
        // restaurant.
        mvc.perform(get("/admin/referral").header("Authorization", login(user(restaurant, Role.WAITER))))
                .andExpect(status().isForbidden());
    }

    @Test
    void adminPasswordIsResetOnTheActivatedHub() throws Exception {
        Restaurant restaurant = restaurant(RestaurantPlan.FREE);
        User admin = user(restaurant, Role.ADMIN);
        // Without this state file, reset has no restaurant to look up.
        activate(restaurant.getId());

        // The stored hash must match the returned plain password, a password change is forced, and
        // the token version rises by one.
        FirstRunCredentialHolder.Credential credential = passwordReset.reset();
        User reset = users.findById(admin.getId()).orElseThrow();
        assertThat(credential.email()).isEqualTo(admin.getEmail());
        assertThat(passwordEncoder.matches(credential.password(), reset.getPasswordHash())).isTrue();
        assertThat(reset.isMustChangePassword()).isTrue();
        assertThat(reset.getTokenVersion()).isEqualTo(admin.getTokenVersion() + 1);

        // The email is passed upper-cased and still matches, so the lookup ignores case. The given
        // hash is stored as is, and the token version is now two above its starting value. An
        // unknown email returns false instead of throwing.
        assertThat(passwordReset.applyCloudReset(admin.getEmail().toUpperCase(), "$2a$10$cloudhash")).isTrue();
        User cloud = users.findById(admin.getId()).orElseThrow();
        assertThat(cloud.getPasswordHash()).isEqualTo("$2a$10$cloudhash");
        assertThat(cloud.getPasswordResetBy()).isEqualTo("ember-console");
        assertThat(cloud.getTokenVersion()).isEqualTo(admin.getTokenVersion() + 2);
        assertThat(passwordReset.applyCloudReset("nobody@test.local", "$2a$10$x")).isFalse();
    }

    @Test
    void passwordResetRefusesAHubWithoutStateOrAdmin() throws Exception {
        // With no state file, both reset paths throw IllegalStateException.
        Files.deleteIfExists(DIR.resolve("hub-state.json"));
        assertThatThrownBy(passwordReset::reset).isInstanceOf(IllegalStateException.class);
        assertThatThrownBy(() -> passwordReset.applyCloudReset("a@test.local", "h"))
                .isInstanceOf(IllegalStateException.class);

        // The state names a new restaurant that has no users, so reset throws a message containing
        // "administrador activo".
        activate(restaurant(RestaurantPlan.FREE).getId());
        assertThatThrownBy(passwordReset::reset).hasMessageContaining("administrador activo");
    }

    @Test
    void issuedLicenceAndSignedMessagesVerify() throws Exception {
        UUID restaurantId = UUID.randomUUID();
        // A licence from issue parses with the matching public key, carries the restaurant id and
        // has no offline grant.
        LicenseKey licence = new LicenseKeyParser().parseAndVerify(issuer.issue(restaurantId), KEYS.getPublic());
        assertThat(licence.restaurantId()).isEqualTo(restaurantId);
        assertThat(licence.grant()).isNull();

        // Each signed message is a kind word followed by its fields. Changing only the version
        // from 1.2.3 to 1.2.4 makes verification fail, so every field is covered by the signature.
        assertThat(verifies(issuer.signHeartbeat("ACTIVE", "2026-01-01T00:00:00Z", "n1"),
                "heartbeat", "ACTIVE", "2026-01-01T00:00:00Z", "n1")).isTrue();
        // "ab" repeated 32 times gives 64 hex characters, the length of a SHA-256 digest written
        // in hex.
        assertThat(verifies(issuer.signUpdate("1.2.3", "ab".repeat(32)), "update", "1.2.3", "ab".repeat(32))).isTrue();
        assertThat(verifies(issuer.signAdminReset("r1", "a@test.local", "hash", "n2"),
                "admin-reset", "r1", "a@test.local", "hash", "n2")).isTrue();
        assertThat(verifies(issuer.signUpdate("1.2.3", "ab".repeat(32)), "update", "1.2.4", "ab".repeat(32))).isFalse();
    }

    @Test
    void offlineLicenceRegistersAndReleasesTheLocalOnItsMachineOnly() throws Exception {
        // A unique fingerprint keeps equipment codes and activations apart between tests.
        String fingerprint = unique("machine");
        Restaurant taken = restaurant(RestaurantPlan.FREE);
        String email = unique("ana") + "@test.local";
        UUID restaurantId = UUID.randomUUID();
        // The grant reuses the slug of a restaurant that already exists, to force a slug
        // collision. Its equipment code is derived from the fingerprint.
        OfflineGrant grant = new LicenseKeyParser().parseAndVerify(issuer.issueOffline(restaurantId,
                new OfflineGrant("La Casa", taken.getSlug(), "Ana", email, EquipmentCode.from(fingerprint))),
                KEYS.getPublic()).grant();

        // Registering from another machine's fingerprint is refused before any restaurant is
        // created.
        assertThatThrownBy(() -> registration.register(restaurantId, grant, fingerprint + "-other"))
                .isInstanceOf(InvalidLicenseException.class);
        assertThat(restaurants.findById(restaurantId)).isEmpty();

        registration.register(restaurantId, grant, fingerprint);
        Restaurant local = restaurants.findById(restaurantId).orElseThrow();
        // The colliding slug gets "-2" appended instead of failing registration.
        assertThat(local.getSlug()).isEqualTo(taken.getSlug() + "-2");
        assertThat(local.getDeploymentMode()).isEqualTo(DeploymentMode.HUB);
        assertThat(local.getHubReleasedAt()).isNotNull();
        User admin = users.findByEmail(email).orElseThrow();
        assertThat(admin.getRole()).isEqualTo(Role.ADMIN);
        assertThat(admin.getRestaurantId().getId()).isEqualTo(restaurantId);
        // The activation row keeps the fingerprint the registration was made with.
        assertThat(activations.findByRestaurantId(restaurantId).orElseThrow().getHardwareFingerprint())
                .isEqualTo(fingerprint);
    }

    private static void activate(UUID restaurantId) throws Exception {
        // Overwrites the state file with a JSON object holding only restaurantId.
        Files.writeString(DIR.resolve("hub-state.json"), "{\"restaurantId\":\"" + restaurantId + "\"}");
    }

    // Joins the fields with "\n", signs their UTF-8 bytes with SHA256withRSA and reads the
    // signature as URL-safe Base64. For example, ("update", "1.2.3", hash) becomes
    // "update\n1.2.3\n" followed by the hash. Text that is not valid Base64 throws instead of
    // returning false.
    private static boolean verifies(String signature, String... fields) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KEYS.getPublic());
        verifier.update(String.join("\n", fields).getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getUrlDecoder().decode(signature));
    }
}
