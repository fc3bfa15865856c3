/*
 * Wraps one PayPalChargeRequest as a nested field, which stays null until the setter is called.
 */
package com.selnenix.core.paymentgateway.request.paypal;

public class NewPayPalChargeRequest {
	private PayPalChargeRequest payPalChargeRequest;

	public PayPalChargeRequest getPayPalChargeRequest() {
		return payPalChargeRequest;
	}

	public void setPayPalChargeRequest(PayPalChargeRequest payPalChargeRequest) {
		this.payPalChargeRequest = payPalChargeRequest;
	}
}
