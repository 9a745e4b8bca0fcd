/*
 * Builds one menu item's response for the current tenant in four reads. It loads the item scoped
 * to the tenant, then its group links in display order, then the active groups, then the active
 * options of those groups. It assembles the groups in link order with their options sorted by
 * display order. The read-only transaction spans every query, so the lazy group reached from each
 * option can still be read.
 */
package com.jaltanex.ember.catalog.service;

import com.jaltanex.ember.catalog.model.MenuItem;
import com.jaltanex.ember.catalog.model.MenuItemModifierGroup;
import com.jaltanex.ember.catalog.model.ModifierGroup;
import com.jaltanex.ember.catalog.model.ModifierOption;
import com.jaltanex.ember.catalog.model.dto.MenuItemResponse;
import com.jaltanex.ember.catalog.model.dto.ModifierGroupResponse;
import com.jaltanex.ember.catalog.model.dto.ModifierOptionResponse;
import com.jaltanex.ember.catalog.repository.MenuItemModifierGroupRepository;
import com.jaltanex.ember.catalog.repository.MenuItemRepository;
import com.jaltanex.ember.catalog.repository.ModifierGroupRepository;
import com.jaltanex.ember.catalog.repository.ModifierOptionRepository;
import com.jaltanex.ember.config.ResourceNotFoundException;
import com.jaltanex.ember.config.TenantContextHolder;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads menu items of the current tenant.
 */
@Service
@RequiredArgsConstructor
public class MenuItemService {

    private final MenuItemRepository menuItemRepository;
    /**
     * Link rows tie groups to the item, and their display order becomes the order of groups in the
     * response.
     */
    private final MenuItemModifierGroupRepository linkRepository;
    private final ModifierGroupRepository modifierGroupRepository;
    private final ModifierOptionRepository modifierOptionRepository;

    /** The item of the current tenant with its active modifier groups; unknown ids are not found. */
    @Transactional(readOnly = true)
    public MenuItemResponse findById(Long id) {
        // requireTenantId throws AccessDeniedException when no tenant is bound. An unknown id or
        // another tenant's item yields nothing, which becomes ResourceNotFoundException and a 404
        // through ApiExceptionHandler.
        MenuItem item = menuItemRepository
                .findByTenantIdAndIdInWithCategory(TenantContextHolder.requireTenantId(), List.of(id))
                .stream().findFirst()
                .orElseThrow(() -> new ResourceNotFoundException("Menu item not found: " + id));

        // Links are read by item id alone, which is fine only because the tenant check above has
        // already passed.
        List<Long> groupIds = linkRepository.findByMenuItemIdOrderByDisplayOrder(id).stream()
                .map(MenuItemModifierGroup::getGroupId)
                .toList();
        // findAllById gives no order, so the groups go into a map keyed by id. Inactive groups are
        // dropped here, so their options are never queried.
        Map<Long, ModifierGroup> groups = modifierGroupRepository.findAllById(groupIds).stream()
                .filter(ModifierGroup::isActive)
                .collect(Collectors.toMap(ModifierGroup::getId, Function.identity()));
        // The sort runs before groupingBy, and toList keeps encounter order. For example, display
        // orders 2, 0, 1 in one group come out as 0, 1, 2.
        Map<Long, List<ModifierOptionResponse>> options = modifierOptionRepository
                .findByGroup_IdIn(groups.keySet()).stream()
                .filter(ModifierOption::isActive)
                .sorted(Comparator.comparingInt(ModifierOption::getDisplayOrder))
                .collect(Collectors.groupingBy(o -> o.getGroup().getId(),
                        Collectors.mapping(o -> new ModifierOptionResponse(o.getId(), o.getName(), o.getPriceDelta()),
                                Collectors.toList())));

        // Walking groupIds restores the link order, and containsKey skips inactive or missing
        // groups. A group with no active options gets an empty list.
        return MenuItemResponse.builder()
                .id(item.getId())
                .name(item.getName())
                .price(item.getPrice())
                .available(item.isAvailable())
                .modifierGroups(groupIds.stream()
                        .filter(groups::containsKey)
                        .map(groups::get)
                        .map(g -> new ModifierGroupResponse(g.getId(), g.getName(),
                                options.getOrDefault(g.getId(), List.of())))
                        .toList())
                .build();
    }
}
