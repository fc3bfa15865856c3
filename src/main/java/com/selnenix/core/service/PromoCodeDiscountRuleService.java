/*
 * Computes promo-code discounts for an order in two ways. The remote overload posts the branch and
 * order to a rules endpoint and returns the order sent back. The local overload walks the branch's
 * promo-code rules and returns a discount amount. The overloads differ only in parameter order.
 * The local path matches rules by payment type rather than order type, checks the promo code only
 * for mode 2 rules, and can rewrite the order's promo code as a side effect.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.CalculatePromoCodeDiscountsDTO;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.rule.PromoCodeDiscountRule;

import java.math.BigDecimal;
import java.util.Iterator;

import org.springframework.web.client.RestTemplate;

public class PromoCodeDiscountRuleService {
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public CustomerOrder calculatePromoCodeDiscounts(Branch branch, CustomerOrder customerOrder) {
		CalculatePromoCodeDiscountsDTO calculatePromoCodeDiscountsDTO = new CalculatePromoCodeDiscountsDTO();
		calculatePromoCodeDiscountsDTO.setBranch(branch);
		calculatePromoCodeDiscountsDTO.setCustomerOrder(customerOrder);
		return restTemplate.postForObject("https://api.foodplatform.example/rest/promocodediscount-rule/calculate-promocode-discount", calculatePromoCodeDiscountsDTO, CustomerOrder.class);
	}

	/**
	 * The first rule in iteration order that applies decides the result. The method returns 0 when
	 * the branch has no rules or no rule applies.
	 */
	public double calculatePromoCodeDiscounts(CustomerOrder customerOrder, Branch branch) {
		if  ((branch.getPromoCodeDiscountRules()!=null) && (branch.getPromoCodeDiscountRules().size()>0))
		{
			String paymentType = customerOrder.getPaymentType();
			BigDecimal orderTotalAmount = customerOrder.getAmount();

			Iterator<PromoCodeDiscountRule> promoCodeDiscountRulesIterator = branch.getPromoCodeDiscountRules().iterator();

			while(promoCodeDiscountRulesIterator.hasNext())
			{
				PromoCodeDiscountRule promoCodeDiscountRule = promoCodeDiscountRulesIterator.next();
				String promoCodeDiscountRulePaymentType = promoCodeDiscountRule.getPaymentType();
				BigDecimal promoCodeDiscountRuleSubTotal = promoCodeDiscountRule.getSubTotal();
				int promoCodeDiscountRuleChargeMode = promoCodeDiscountRule.getChargeMode();
				BigDecimal promoCodeDiscountRuleDiscount = promoCodeDiscountRule.getDiscount();
				String promoCodeDiscountRulePromoCode = promoCodeDiscountRule.getPromoCode();

				// A rule needs its payment type, threshold, discount and promo code all set, even
				// for mode 1, which never compares the promo code.
				if ((promoCodeDiscountRulePaymentType != null) && (promoCodeDiscountRuleSubTotal != null) && (promoCodeDiscountRuleDiscount != null) && (promoCodeDiscountRulePromoCode != null))
				{
					if (promoCodeDiscountRulePaymentType.equals(paymentType))
					{
						// charge mode 1: fixed discount
						if (promoCodeDiscountRuleChargeMode == 1)
						{
							if (orderTotalAmount.doubleValue() >= promoCodeDiscountRuleSubTotal.doubleValue())
							{
								return promoCodeDiscountRuleDiscount.doubleValue();
							}
						}
						// charge mode 2: discount as a factor of the order amount, only for a matching promo code
						else if (promoCodeDiscountRuleChargeMode == 2)
						{
							if (orderTotalAmount.doubleValue() >= promoCodeDiscountRuleSubTotal.doubleValue() && customerOrder.getPromoCode() != null)
							{
								// Whitespace is stripped from the order's promo code and written
								// back into the order, so the caller sees the shortened code even
								// if no rule matches.
								customerOrder.setPromoCode(customerOrder.getPromoCode().replaceAll("\\s",""));
								promoCodeDiscountRulePromoCode = promoCodeDiscountRulePromoCode.replaceAll("\\s","");
								// The comparison ignores case and whitespace. An order code "
								// summer 10" and a rule code "SUMMER10" both become SUMMER10 and
								// match, giving amount times discount, for example 40.00 × 0.15 =
								// 6.0.
								if (customerOrder.getPromoCode().toUpperCase().equals(promoCodeDiscountRulePromoCode.toUpperCase()))
								{
									return orderTotalAmount.doubleValue() * promoCodeDiscountRuleDiscount.doubleValue();
								}
							}
						}
					}
				}
			}
		}

		return 0;
	}
}
