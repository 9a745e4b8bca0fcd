/*
 * Spring Data JPA repository for MenuItemModifierGroup entities, queried through their menu item
 * id.
 */
package com.jaltanex.ember.catalog.repository;

import com.jaltanex.ember.catalog.model.MenuItemModifierGroup;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MenuItemModifierGroupRepository
        extends JpaRepository<MenuItemModifierGroup, Long> {

    /**
     * Results are sorted by the displayOrder property, ascending.
     */
    List<MenuItemModifierGroup> findByMenuItemIdOrderByDisplayOrder(Long menuItemId);

    /**
     * This derived delete loads the matches and removes each one, so it needs an active
     * transaction.
     */
    void deleteByMenuItemId(Long menuItemId);

    List<MenuItemModifierGroup> findByMenuItemIdIn(Collection<Long> menuItemIds);
}
