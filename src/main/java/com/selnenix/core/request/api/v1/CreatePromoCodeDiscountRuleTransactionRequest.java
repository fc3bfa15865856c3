/*
 * Holds one PromoCodeDiscountRuleTransaction as a plain nullable property. The setter stores the
 * object and the getter returns the same reference, and the wrapper itself checks nothing about
 * it.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.rule.transaction.PromoCodeDiscountRuleTransaction;

public class CreatePromoCodeDiscountRuleTransactionRequest {
	private PromoCodeDiscountRuleTransaction promoCodeDiscountRuleTransaction;

	public PromoCodeDiscountRuleTransaction getPromoCodeDiscountRuleTransaction() {
		return promoCodeDiscountRuleTransaction;
	}

	public void setPromoCodeDiscountRuleTransaction(PromoCodeDiscountRuleTransaction promoCodeDiscountRuleTransaction) {
		this.promoCodeDiscountRuleTransaction = promoCodeDiscountRuleTransaction;
	}
}
