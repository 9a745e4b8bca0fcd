/*
 * JPA entity for one option row of a modifier group, stored in modifier_options with the amount it
 * adds to the item's price. Hibernate stamps and filters it by tenant, and the active flag and
 * display order decide whether and where the option is shown.
 */
package com.jaltanex.ember.catalog.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.TenantId;

/**
 * One choice of a modifier group, with the amount it adds to the item's price.
 */
@Entity
@Table(name = "modifier_options")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ModifierOption {

    /**
     * Filled by the database identity column, so it stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Hibernate-filtered via {@code @TenantId}. */
    @TenantId
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    /**
     * Every option must belong to a group. The group loads lazily, so reading its fields beyond
     * the id needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "group_id", nullable = false)
    private ModifierGroup group;

    @Column(nullable = false)
    private String name;

    /**
     * Up to 10 integer digits and exactly 2 decimals, e.g. 1.50.
     */
    @Column(name = "price_delta", nullable = false, precision = 12, scale = 2)
    private BigDecimal priceDelta;

    /**
     * MenuItemService leaves out options with this flag off.
     */
    @Column(nullable = false)
    private boolean active;

    /**
     * Sort key, lowest first, for options inside their group.
     */
    @Column(name = "display_order", nullable = false)
    private int displayOrder;
}
