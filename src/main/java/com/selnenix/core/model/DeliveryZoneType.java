/*
 * Declares seven zone kinds; renaming or reordering them changes their name() and ordinal()
 * values.
 */
package com.selnenix.core.model;

public enum DeliveryZoneType {
    CITYAREA,
    CITYPOLYGON,
    POLYGON,
    RADIUS_KILOMETRES,
    RADIUS_MILES,
    ZIPCODE,
    ZIPCODE2
}
