/*
 * Wraps one StripeUser as a single nested field, null until its setter is called.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.paymentgateway.StripeUser;

public class CreateStripeUserRequest {
	private StripeUser stripeUser;

	public StripeUser getStripeUser() {
		return stripeUser;
	}

	public void setStripeUser(StripeUser stripeUser) {
		this.stripeUser = stripeUser;
	}
}
