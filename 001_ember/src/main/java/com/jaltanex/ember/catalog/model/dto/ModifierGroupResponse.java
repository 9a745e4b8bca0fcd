package com.jaltanex.ember.catalog.model.dto;

import java.util.List;

/**
 * A modifier group offered on a menu item, with the allowed number of picks.
 */
public record ModifierGroupResponse(
        Long id,
        String name,
        String selectionType,
        int minSelections,
        int maxSelections,
        List<ModifierOptionResponse> options) {
}
