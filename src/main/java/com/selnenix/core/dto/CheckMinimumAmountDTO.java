/*
 * Bundles a BigDecimal value with a payment method, with no comparison or rounding done here. The
 * value stays null until setValue runs, so readers must handle a missing amount.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.PaymentMethod;
import java.math.BigDecimal;

public class CheckMinimumAmountDTO {
	private BigDecimal value;
	private PaymentMethod paymentMethod;

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		this.value = value;
	}

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
}
