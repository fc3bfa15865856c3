/*
 * Pairs a customer id with a PreOrderTimeSlot held by reference. Neither value is checked or
 * defaulted, so either may be null.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.PreOrderTimeSlot;

public class ConfirmPreOrderTimeSlotRequest {
	private Integer customerId;
	private PreOrderTimeSlot preOrderTimeSlot;

	public Integer getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}

	public PreOrderTimeSlot getPreOrderTimeSlot() {
		return preOrderTimeSlot;
	}

	public void setPreOrderTimeSlot(PreOrderTimeSlot preOrderTimeSlot) {
		this.preOrderTimeSlot = preOrderTimeSlot;
	}
}
