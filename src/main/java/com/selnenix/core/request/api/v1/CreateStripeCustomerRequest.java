/*
 * Wraps a StripeCustomerRequest in one nested field; UpdateStripeCustomerRequest has the identical
 * shape, so both bodies bind the same inner fields.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerRequest;

public class CreateStripeCustomerRequest {
	private StripeCustomerRequest stripeCustomerRequest;

	public StripeCustomerRequest getStripeCustomerRequest() {
		return stripeCustomerRequest;
	}

	public void setStripeCustomerRequest(StripeCustomerRequest stripeCustomerRequest) {
		this.stripeCustomerRequest = stripeCustomerRequest;
	}

}
