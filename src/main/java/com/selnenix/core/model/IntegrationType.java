/*
 * Kinds of external integration the system can be connected to.
 */
package com.selnenix.core.model;

public enum IntegrationType {
    PAYMENTGATEWAY,
    PAYMENTGATEWAYVAULT,
    EPOS,
    FAX,
    SMS,
    EMAIL_MARKETING,
    DELIVERY_FLEET_MANAGEMENT
}
