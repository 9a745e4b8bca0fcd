/*
 * Entity holding a restaurant's settings as one JSON payload column; the unique restaurant_id
 * keeps it to one row per restaurant.
 */
package com.jaltanex.ember.settings.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The one settings row of a restaurant.
 */
@Entity
@Table(name = "restaurant_settings")
@Getter
@Setter
@NoArgsConstructor
public class RestaurantSettings {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(name = "restaurant_id", nullable = false, unique = true)
    private UUID restaurantId;

    /**
     * Starts as a new SettingsPayload, so a fresh instance, such as SettingService's fallback,
     * already carries every section with its defaults.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(nullable = false)
    private SettingsPayload payload = new SettingsPayload();
}
