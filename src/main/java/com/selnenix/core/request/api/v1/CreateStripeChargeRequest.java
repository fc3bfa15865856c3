/*
 * Pairs a StripeChargeRequest with a separate payment method ID, so the ID travels beside the
 * charge data rather than inside it; both fields are null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.paymentgateway.request.stripe.StripeChargeRequest;

public class CreateStripeChargeRequest {
	private StripeChargeRequest stripeChargeRequest;
	private Integer paymentMethodId;
	
	public Integer getPaymentMethodId() {
		return paymentMethodId;
	}
	public void setPaymentMethodId(Integer paymentMethodId) {
		this.paymentMethodId = paymentMethodId;
	}
	public StripeChargeRequest getStripeChargeRequest() {
		return stripeChargeRequest;
	}

	public void setStripeChargeRequest(StripeChargeRequest stripeChargeRequest) {
		this.stripeChargeRequest = stripeChargeRequest;
	}

	
}
