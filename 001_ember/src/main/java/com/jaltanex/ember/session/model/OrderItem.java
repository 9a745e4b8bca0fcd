/*
 * An element of a session's JSON items list, also carried in KitchenItemsConfirmed. Its modifiers
 * are SelectedModifier values of the kind ModifierSelection resolves.
 */
package com.jaltanex.ember.session.model;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One ordered unit of a menu item, priced with its modifiers. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OrderItem {
    /**
     * The id is a String, while itemId is the menu item's Long id.
     */
    private String id;
    private Long itemId;
    private String name;
    private BigDecimal price;
    private String participantId;
    private String participantName;
    private OrderItemStatus status;
    private List<SelectedModifier> modifiers;
    private LocalDateTime addedAt;
}
