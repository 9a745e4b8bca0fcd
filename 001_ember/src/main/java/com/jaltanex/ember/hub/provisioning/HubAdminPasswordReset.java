package com.jaltanex.ember.hub.provisioning;

import com.jaltanex.ember.hub.control.FirstRunCredentialHolder;
import com.jaltanex.ember.hub.license.HubState;
import com.jaltanex.ember.hub.license.HubStateStore;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;

import java.time.Instant;
import java.util.Comparator;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Same-PC recovery for the local admin sign-in: resets the restaurant's admin
 * password to a fresh one-time temporary password and raises
 * {@code mustChangePassword} so the next sign-in forces a change.
 *
 * <p>It targets only an active admin of the restaurant this Hub is activated for,
 * never an arbitrary account.
 */
@Component
@Profile("hub")
public class HubAdminPasswordReset {

  /**
   * Marker recorded as passwordResetBy for a reset done on the Hub itself, so it can be told apart
   * from CLOUD_RESET_BY.
   */
  static final String RESET_BY = "ember-hub-local";

  private static final Logger log = LoggerFactory.getLogger(HubAdminPasswordReset.class);

  private final HubStateStore stateStore;
  private final UserRepository userRepository;
  private final PasswordEncoder passwordEncoder;

  public HubAdminPasswordReset(
      HubStateStore stateStore, UserRepository userRepository, PasswordEncoder passwordEncoder) {
    this.stateStore = stateStore;
    this.userRepository = userRepository;
    this.passwordEncoder = passwordEncoder;
  }

  /**
   * Issues a new one-time temporary password for the admin and returns it.
   * Bumps {@code tokenVersion} to drop live sessions and sets
   * {@code mustChangePassword} so the admin changes it on next sign-in.
   *
   * @return the admin's email and the fresh temporary password
   * @throws IllegalStateException when the Hub is not activated or has no active admin
   */
  @Transactional
  public FirstRunCredentialHolder.Credential reset() {
    UUID restaurantId =
        stateStore
            .load()
            .map(HubState::restaurantId)
            .orElseThrow(() -> new IllegalStateException("Ember Hub todavía no está activado."));

    // Several active admins may exist; taking the one with the lowest email in natural string
    // order makes the choice the same on every run. Comparator.comparing throws if an email is
    // null.
    User admin =
        userRepository
            .findByRestaurantId_IdAndRoleAndActiveTrue(restaurantId, Role.ADMIN)
            .stream()
            .min(Comparator.comparing(User::getEmail))
            .orElseThrow(
                () -> new IllegalStateException("Este Hub no tiene un administrador activo."));

    // The plain password is kept only in memory and in the returned Credential; only its hash is
    // stored.
    String temporaryPassword = HubProvisioningRunner.generateTemporaryPassword();
    admin.setPasswordHash(passwordEncoder.encode(temporaryPassword));
    admin.setMustChangePassword(true);
    admin.setPasswordResetAt(Instant.now());
    admin.setPasswordResetBy(RESET_BY);
    // Raising tokenVersion makes tokens issued under the old value stale, which ends live
    // sessions.
    admin.setTokenVersion(admin.getTokenVersion() + 1);
    userRepository.save(admin);

    // The log line names the restaurant only, never the email or the temporary password.
    log.info("Admin password of restaurant {} reset from the Hub desktop app", restaurantId);
    return new FirstRunCredentialHolder.Credential(admin.getEmail(), temporaryPassword);
  }

  /** Marker recorded as {@code passwordResetBy} for a reset driven by the Ember console. */
  static final String CLOUD_RESET_BY = "ember-console";

  /**
   * Applies a cloud-issued reset to the local user row: the password hash arrives
   * already hashed, so it is stored verbatim, the {@code mustChangePassword} flag is
   * raised, and {@code tokenVersion} is bumped to drop live sessions.
   *
   * <p>Best-effort: a target admin that is not found on this Hub is a no-op rather
   * than an exception.
   *
   * @return {@code true} when the password was applied, {@code false} if the
   *     target admin was not found on this Hub
   */
  @Transactional
  public boolean applyCloudReset(String adminEmail, String passwordHash) {
    // The Hub must be activated before a cloud reset too; this throws instead of returning false.
    UUID restaurantId =
        stateStore
            .load()
            .map(HubState::restaurantId)
            .orElseThrow(() -> new IllegalStateException("Ember Hub todavía no está activado."));

    // The match is case-insensitive, so "Admin@x" finds "admin@x". If two active admins differ
    // only by case, the first one the repository returns wins.
    User admin =
        userRepository
            .findByRestaurantId_IdAndRoleAndActiveTrue(restaurantId, Role.ADMIN)
            .stream()
            .filter(candidate -> candidate.getEmail().equalsIgnoreCase(adminEmail))
            .findFirst()
            .orElse(null);
    if (admin == null) {
      log.warn(
          "Cloud admin password reset for {} ignored: no active admin with that email on this Hub",
          adminEmail);
      return false;
    }

    // The hash is stored as received with no check on its format; it has to be readable by the
    // local PasswordEncoder or sign-in fails.
    admin.setPasswordHash(passwordHash);
    admin.setMustChangePassword(true);
    admin.setPasswordResetAt(Instant.now());
    admin.setPasswordResetBy(CLOUD_RESET_BY);
    // Bumped as in reset() so sessions opened with the old password are dropped.
    admin.setTokenVersion(admin.getTokenVersion() + 1);
    userRepository.save(admin);

    log.info(
        "Admin password of restaurant {} reset from the Ember console", restaurantId);
    return true;
  }
}
