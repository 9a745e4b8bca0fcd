/*
 * JPA entity for the modifier_groups table: a named group with a selection type and minimum and
 * maximum picks, which the active flag can switch off.
 */
package com.jaltanex.ember.catalog.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.TenantId;

/**
 * A set of options a guest picks from (e.g. "Cooking point"), with how many picks are allowed.
 */
@Entity
@Table(name = "modifier_groups")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModifierGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Hibernate-filtered via {@code @TenantId}. */
    @TenantId
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    @Column(nullable = false)
    private String name;

    /**
     * Free text of at most 20 characters and nullable; no enum limits its values.
     */
    @Column(name = "selection_type", length = 20)
    private String selectionType;

    /**
     * Primitive ints, so a group built without them starts at 0 for both bounds.
     */
    @Column(name = "min_selections", nullable = false)
    private int minSelections;

    @Column(name = "max_selections", nullable = false)
    private int maxSelections;

    /**
     * Defaults to false when a group is built without it.
     */
    @Column(nullable = false)
    private boolean active;
}
