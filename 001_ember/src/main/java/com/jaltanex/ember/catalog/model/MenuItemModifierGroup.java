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
 * Links a menu item to a modifier group, in the order the groups are shown for that item.
 */
@Entity
@Table(name = "menu_item_modifier_groups")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MenuItemModifierGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Hibernate-filtered via {@code @TenantId}. */
    @TenantId
    @Column(name = "tenant_id", nullable = false, updatable = false)
    private UUID tenantId;

    /**
     * Plain ids, not entity relations, so JPA neither joins nor cascades through them when an item
     * or group changes.
     */
    @Column(name = "menu_item_id", nullable = false)
    private Long menuItemId;

    @Column(name = "group_id", nullable = false)
    private Long groupId;

    /**
     * The groups of one item are shown in this order. It is 0 when not set on the builder.
     */
    @Column(name = "display_order", nullable = false)
    private int displayOrder;
}
