/*
 * Pairs a collection of payment methods with an order type string. The collection is stored and
 * returned by reference, and is never copied or filtered here.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.PaymentMethod;
import java.util.Collection;

public class GetPaymentMethodsByOrderTypeDTO {
	private Collection<PaymentMethod> paymentMethods;
	private String orderType;

	public Collection<PaymentMethod> getPaymentMethods() {
		return paymentMethods;
	}

	public void setPaymentMethods(Collection<PaymentMethod> paymentMethods) {
		this.paymentMethods = paymentMethods;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
}
