/*
 * JPA entity of one dining table, owned through restaurantId. TableLock loads it with a row lock
 * via DiningTableRepository.findByIdForUpdate and checks restaurantId against the current tenant
 * before its work runs.
 */
package com.jaltanex.ember.settings.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A table of a restaurant's floor, by its number.
 */
@Entity
@Table(name = "dining_tables",
        uniqueConstraints = @UniqueConstraint(columnNames = {"restaurant_id", "table_number"}))
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DiningTables {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /** The owning tenant. */
    @Column(name = "restaurant_id", nullable = false)
    private UUID restaurantId;

    // Unique together with restaurant_id, so one restaurant cannot have two tables with the same
    // number.
    @Column(name = "table_number", nullable = false)
    private Integer tableNumber;

    // The field is boxed but the column is not nullable, so a null fails on insert.
    @Column(name = "is_active", nullable = false)
    private Boolean isActive;
}
