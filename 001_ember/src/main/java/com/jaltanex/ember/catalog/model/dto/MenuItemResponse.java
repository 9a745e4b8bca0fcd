package com.jaltanex.ember.catalog.model.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A menu item as sold, with its active modifier groups and their active options in display order.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MenuItemResponse {

    private Long id;
    private String name;
    private BigDecimal price;
    private boolean available;
    private List<ModifierGroupResponse> modifierGroups;
}
