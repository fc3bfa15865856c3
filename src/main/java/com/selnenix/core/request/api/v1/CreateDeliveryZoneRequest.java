/*
 * Holds one DeliveryZone as a nullable property, stored and returned as given, unchecked.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.DeliveryZone;

public class CreateDeliveryZoneRequest {
	private DeliveryZone deliveryZone;

	public DeliveryZone getDeliveryZone() {
		return deliveryZone;
	}

	public void setDeliveryZone(DeliveryZone deliveryZone) {
		this.deliveryZone = deliveryZone;
	}
}
