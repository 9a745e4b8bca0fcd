package com.jaltanex.ember.loyalty.model;

/**
 * Nivel de fidelidad de un cliente de un negocio, de menor a mayor.
 */
public enum LoyaltyTier {
    /**
     * Declaration order is the ranking from lowest to highest; moving a constant changes the
     * ranking.
     */
    BRONCE,
    PLATA,
    ORO,
    PLATINO
}
