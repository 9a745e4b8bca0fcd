package com.jaltanex.ember.catalog.model.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * A menu item as sold, with its active modifier groups and their active options in display order.
 */
@Getter
@Builder
public class MenuItemResponse {

    private Long id;
    private String name;
    private BigDecimal price;
    private boolean available;
    /**
     * In the item's link order; a group without active options carries an empty list, never null.
     */
    private List<ModifierGroupResponse> modifierGroups;
}
