package com.jaltanex.ember.catalog.model.dto;

import java.math.BigDecimal;

/**
 * One pickable option of a modifier group and what it adds to the price.
 */
public record ModifierOptionResponse(Long id, String name, BigDecimal priceDelta) {
}
