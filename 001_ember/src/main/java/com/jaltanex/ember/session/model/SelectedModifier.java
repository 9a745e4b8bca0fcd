package com.jaltanex.ember.session.model;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A modifier option chosen for an order item, with its price delta at order time. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SelectedModifier {
    private Long groupId;
    private String groupName;
    private Long optionId;
    private String optionName;
    /**
     * Held in the session JSON, so a later menu price change leaves saved items as ordered.
     */
    private BigDecimal priceDelta;
}
