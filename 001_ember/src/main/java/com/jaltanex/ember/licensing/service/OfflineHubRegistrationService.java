/*
 * Registers a Hub from a verified offline grant inside one transaction. Before any write, the
 * equipment code derived from the given hardware fingerprint must equal the grant's code. If no
 * restaurant has the given id, one is inserted with that id and a free slug, then reloaded. It
 * also gets an admin user if the grant's email is unused, and is announced through a
 * RestaurantCreatedEvent. Otherwise the stored restaurant is used. Every successful call then
 * records a HubActivation, and only restaurants in HUB mode get their release time and releaser
 * set.
 */
package com.jaltanex.ember.licensing.service;

import com.jaltanex.ember.hub.license.EquipmentCode;
import com.jaltanex.ember.hub.license.InvalidLicenseException;
import com.jaltanex.ember.hub.license.OfflineGrant;
import com.jaltanex.ember.identity.model.Role;
import com.jaltanex.ember.identity.model.User;
import com.jaltanex.ember.identity.repository.UserRepository;
import com.jaltanex.ember.licensing.model.HubActivation;
import com.jaltanex.ember.licensing.repository.HubActivationRepository;
import com.jaltanex.ember.platform.event.RestaurantCreatedEvent;
import com.jaltanex.ember.restaurant.model.DeploymentMode;
import com.jaltanex.ember.restaurant.model.Restaurant;
import com.jaltanex.ember.restaurant.model.RestaurantPlan;
import com.jaltanex.ember.restaurant.repository.RestaurantRepository;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registra un Hub a partir de una licencia offline: comprueba que el equipo
 * sea el que la licencia autorizó y, si el local aún no existe, lo da de alta
 * con su admin. Cada registro guarda la activación del equipo y, en modo Hub,
 * marca el local como liberado.
 */
@Service
public class OfflineHubRegistrationService {

    /**
     * Written to hubReleasedBy on every release done by this service.
     */
    static final String RELEASED_BY = "clave sin conexión";

    private final RestaurantRepository restaurantRepository;
    private final UserRepository userRepository;
    private final HubActivationRepository hubActivationRepository;
    private final PasswordEncoder passwordEncoder;
    private final ApplicationEventPublisher eventPublisher;

    public OfflineHubRegistrationService(RestaurantRepository restaurantRepository,
                                         UserRepository userRepository,
                                         HubActivationRepository hubActivationRepository,
                                         PasswordEncoder passwordEncoder,
                                         ApplicationEventPublisher eventPublisher) {
        this.restaurantRepository = restaurantRepository;
        this.userRepository = userRepository;
        this.hubActivationRepository = hubActivationRepository;
        this.passwordEncoder = passwordEncoder;
        this.eventPublisher = eventPublisher;
    }

    @Transactional
    public void register(UUID restaurantId, OfflineGrant grant, String hardwareFingerprint)
            throws InvalidLicenseException {
        // La licencia solo vale en el equipo para el que se emitió.
        String code;
        try {
            // A fingerprint that EquipmentCode rejects with IllegalArgumentException becomes an
            // InvalidLicenseException, so callers see one checked error type for both the
            // bad-fingerprint and wrong-equipment cases.
            code = EquipmentCode.from(hardwareFingerprint);
        } catch (IllegalArgumentException e) {
            throw new InvalidLicenseException("La huella de este equipo no es válida.", e);
        }
        if (!code.equals(grant.equipmentCode())) {
            throw new InvalidLicenseException("Esta licencia fue emitida para otro equipo.");
        }

        Restaurant restaurant;
        Optional<Restaurant> existing = restaurantRepository.findById(restaurantId);
        if (existing.isEmpty()) {
            // The caller's id is kept rather than generated. The row is read back so the later
            // deployment-mode check works on the stored entity, and an empty read at this point is
            // raised as an IllegalStateException.
            restaurantRepository.insertWithId(restaurantId, grant.name(), freeSlug(grant.slug()));
            restaurant = restaurantRepository.findById(restaurantId)
                    .orElseThrow(() -> new IllegalStateException(
                            "Restaurant " + restaurantId + " not found right after insert"));
            // El admin nace con una contraseña aleatoria que debe cambiar.
            if (!userRepository.existsByEmail(grant.adminEmail())) {
                // Skipped when any user already has this email, so no second account is created
                // for it. The hash covers two concatenated random UUIDs, a password that is never
                // returned or shown.
                userRepository.save(User.builder()
                        .restaurantId(restaurant)
                        .name(grant.adminName())
                        .email(grant.adminEmail())
                        .passwordHash(passwordEncoder.encode(
                                UUID.randomUUID().toString() + UUID.randomUUID()))
                        .role(Role.ADMIN)
                        .mustChangePassword(true)
                        .build());
            }
            // Published only on this insert branch, so registering an existing restaurant raises
            // no creation event.
            eventPublisher.publishEvent(new RestaurantCreatedEvent(
                    restaurantId, RestaurantPlan.FREE, false, null, DeploymentMode.HUB));
        } else {
            restaurant = existing.get();
        }

        // Saved on every successful call, for new and existing restaurants alike, so registering
        // again adds another activation record.
        hubActivationRepository.save(HubActivation.builder()
                .restaurantId(restaurantId)
                .hardwareFingerprint(hardwareFingerprint)
                .activatedAt(Instant.now())
                .build());

        // Restaurants in any other deployment mode keep their release fields unchanged, though
        // their activation was still saved above.
        if (restaurant.getDeploymentMode() == DeploymentMode.HUB) {
            restaurant.setHubReleasedAt(Instant.now());
            restaurant.setHubReleasedBy(RELEASED_BY);
            restaurantRepository.save(restaurant);
        }
    }

    /** Deja el slug libre añadiéndole un sufijo numérico si ya está en uso. */
    private String freeSlug(String slug) {
        // Suffixes go on the original slug, not on the last candidate. With "casa" and "casa-2"
        // taken, the loop tries "casa", then "casa-2", and returns "casa-3".
        String candidate = slug;
        int suffix = 2;
        while (restaurantRepository.existsBySlug(candidate)) {
            candidate = slug + "-" + suffix++;
        }
        return candidate;
    }
}
