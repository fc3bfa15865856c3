package com.selnenix.core.model;

/**
 * ALL is a constant of its own beside DELIVERY and COLLECTION, not a combination of them.
 */
public enum OrderType {
    DELIVERY,
    COLLECTION,
    ALL
}
