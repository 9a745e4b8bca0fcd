package com.jaltanex.ember.session.service;

import com.jaltanex.ember.catalog.model.dto.MenuItemResponse;
import com.jaltanex.ember.session.model.SelectedModifier;

import java.util.ArrayList;
import java.util.List;

/** Resolves the option ids chosen for a menu item against the item's modifier groups. */
final class ModifierSelection {

    private ModifierSelection() {
    }

    /**
     * One selected modifier per given id, in the given order; an id that is not an option of the
     * item is refused. No ids gives no modifiers.
     */
    static List<SelectedModifier> resolveSelectedModifiers(MenuItemResponse menuItem, List<Long> optionIds) {
        // Null and empty both mean no modifiers.
        if (optionIds == null || optionIds.isEmpty()) {
            return List.of();
        }
        List<SelectedModifier> selected = new ArrayList<>();
        // A repeated id yields the same modifier twice; no per-group choice limits are checked
        // here.
        for (Long optionId : optionIds) {
            selected.add(find(menuItem, optionId));
        }
        return selected;
    }

    private static SelectedModifier find(MenuItemResponse menuItem, Long optionId) {
        // Groups are scanned in order, so the first group holding the id wins.
        for (var group : menuItem.getModifierGroups()) {
            for (var option : group.options()) {
                if (option.id().equals(optionId)) {
                    return SelectedModifier.builder()
                            .groupId(group.id())
                            .groupName(group.name())
                            .optionId(option.id())
                            .optionName(option.name())
                            .priceDelta(option.priceDelta())
                            .build();
                }
            }
        }
        // One unknown id fails the whole call; no partial list is returned.
        throw new IllegalArgumentException("Option " + optionId + " is not a modifier of "
                + menuItem.getName());
    }
}
