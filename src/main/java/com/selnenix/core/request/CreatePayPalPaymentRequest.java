/*
 * Wraps one PayPalPayment as the single nested field of a create-payment request; it stays null
 * until set.
 */
package com.selnenix.core.request;

import com.selnenix.core.paymentgateway.PayPalPayment;

public class CreatePayPalPaymentRequest {
	private PayPalPayment payPalPayment;

	public PayPalPayment getPayPalPayment() {
		return payPalPayment;
	}

	public void setPayPalPayment(PayPalPayment payPalPayment) {
		this.payPalPayment = payPalPayment;
	}
}
