/*
 * JPA entity for the hub_activation table, whose UUID id the persistence provider generates on
 * first persist. The restaurant, fingerprint and activation time are required columns, while both
 * heartbeat columns are nullable, so a row can exist before any heartbeat is stored.
 */
package com.jaltanex.ember.licensing.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A Hub activated for a restaurant on one machine, with the last heartbeat the cloud received from it. */
@Entity
@Table(name = "hub_activation")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HubActivation {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(name = "restaurant_id", nullable = false)
    private UUID restaurantId;

    @Column(name = "hardware_fingerprint", nullable = false)
    private String hardwareFingerprint;

    @Column(name = "activated_at", nullable = false)
    private Instant activatedAt;

    /**
     * Null while no heartbeat has been stored for this activation.
     */
    @Column(name = "last_heartbeat_at")
    private Instant lastHeartbeatAt;

    /**
     * Capped at 64 characters, which leaves room for a textual IPv6 address.
     */
    @Column(name = "last_heartbeat_ip", length = 64)
    private String lastHeartbeatIp;
}
