package com.selnenix.core.model;

/**
 * Declares four ways to choose a tax base; Tax stores the choice as a String.
 */
public enum TaxRule {
    APPLY_ON_FOOD,
    APPLY_ON_SUBTOTAL,
    APPLY_ON_FOOD_AND_DELIVERY_FEE,
    APPLY_ON_FOOD_AND_CARD_FEE
}
