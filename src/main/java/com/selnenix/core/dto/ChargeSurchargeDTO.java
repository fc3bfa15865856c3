/*
 * Pairs a customer order with a payment method in one mutable argument object. Nothing is checked
 * on set, so either reference may be null when read, and the getters return exactly the stored
 * objects.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.PaymentMethod;

public class ChargeSurchargeDTO {
	private CustomerOrder customerOrder;
	private PaymentMethod paymentMethod;

	public CustomerOrder getCustomerOrder() {
		return customerOrder;
	}

	public void setCustomerOrder(CustomerOrder customerOrder) {
		this.customerOrder = customerOrder;
	}

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
}
