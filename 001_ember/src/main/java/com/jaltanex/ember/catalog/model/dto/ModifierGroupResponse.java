package com.jaltanex.ember.catalog.model.dto;

import java.util.List;

/**
 * A modifier group offered on a menu item, with its active options.
 */
public record ModifierGroupResponse(Long id, String name, List<ModifierOptionResponse> options) {
}
