/*
 * Wraps one StripeCustomerCardRequest as the single nested field of an api.v1 request body; it
 * carries no other data and stays null until set.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerCardRequest;

public class CreateStripeCustomerCardRequest {
	private StripeCustomerCardRequest stripeCustomerCardRequest;

	public StripeCustomerCardRequest getStripeCustomerCardRequest() {
		return stripeCustomerCardRequest;
	}

	public void setStripeCustomerCardRequest(StripeCustomerCardRequest stripeCustomerCardRequest) {
		this.stripeCustomerCardRequest = stripeCustomerCardRequest;
	}
}
