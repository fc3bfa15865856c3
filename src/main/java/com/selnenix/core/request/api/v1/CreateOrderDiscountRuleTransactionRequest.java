/*
 * Holds one OrderDiscountRuleTransaction as a plain nullable property. The setter stores the
 * object and the getter returns the same reference, and the wrapper itself checks nothing.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.rule.transaction.OrderDiscountRuleTransaction;

public class CreateOrderDiscountRuleTransactionRequest {
	private OrderDiscountRuleTransaction orderDiscountRuleTransaction;

	public OrderDiscountRuleTransaction getOrderDiscountRuleTransaction() {
		return orderDiscountRuleTransaction;
	}

	public void setOrderDiscountRuleTransaction(OrderDiscountRuleTransaction orderDiscountRuleTransaction) {
		this.orderDiscountRuleTransaction = orderDiscountRuleTransaction;
	}
}
