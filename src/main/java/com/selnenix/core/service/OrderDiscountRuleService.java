/*
 * Works out order-level discounts for a branch in two ways. One overload posts the branch and
 * order to a remote rules endpoint and returns the order it sends back. The other walks the
 * branch's own discount rules locally and returns a discount amount as a double. The overloads
 * differ only in parameter order, so swapping the arguments selects the other behaviour. Only the
 * remote overload uses the RestTemplate, which must be set through the setter first.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.CalculateDiscountsDTO;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.rule.OrderDiscountRule;

import java.math.BigDecimal;
import java.util.Iterator;

import org.springframework.web.client.RestTemplate;

public class OrderDiscountRuleService {
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * Returns the order sent back by the remote side as a new instance, so callers must use the
	 * return value rather than the argument.
	 */
	public CustomerOrder calculateDiscounts(Branch branch, CustomerOrder customerOrder) {
		CalculateDiscountsDTO calculateDiscountsDTO = new CalculateDiscountsDTO();
		calculateDiscountsDTO.setBranch(branch);
		calculateDiscountsDTO.setCustomerOrder(customerOrder);
		return restTemplate.postForObject("https://api.foodplatform.example/rest/orderdiscount-rule/calculate-discounts", calculateDiscountsDTO, CustomerOrder.class);
	}

	/**
	 * Checks rules in the collection's iteration order and returns the first rule that applies,
	 * without examining later rules.
	 */
	public double calculateDiscounts(CustomerOrder customerOrder, Branch branch) {
		if  ((branch.getOrderDiscountRules()!=null) && (branch.getOrderDiscountRules().size()>0)) {
			String orderType = customerOrder.getOrderType();
			BigDecimal orderTotalAmount = customerOrder.getAmount();

			Iterator<OrderDiscountRule> orderDiscountRulesIterator = branch.getOrderDiscountRules().iterator();

			while(orderDiscountRulesIterator.hasNext()) {
				OrderDiscountRule orderDiscountRule = orderDiscountRulesIterator.next();
				String orderDiscountRuleOrderType = orderDiscountRule.getOrderType();
				BigDecimal orderDiscountRuleSubTotal = orderDiscountRule.getSubTotal();
				int orderDiscountRuleChargeMode = orderDiscountRule.getChargeMode();
				BigDecimal orderDiscountRuleDiscount = orderDiscountRule.getDiscount();


				// A rule missing its order type, threshold or discount is skipped, and a charge
				// mode other than 1 or 2 falls through to the next rule.
				if ((orderDiscountRuleOrderType != null) && (orderDiscountRuleSubTotal != null) && (orderDiscountRuleDiscount != null)) {
					if (orderDiscountRuleOrderType.equals(orderType)) {
						// charge mode 1: fixed discount
						if (orderDiscountRuleChargeMode == 1) {
							if (orderTotalAmount.doubleValue() >= orderDiscountRuleSubTotal.doubleValue()) {
								return orderDiscountRuleDiscount.doubleValue();
							}
						// charge mode 2: discount as a factor of the order amount
						} else if (orderDiscountRuleChargeMode == 2) {
							if (orderTotalAmount.doubleValue() >= orderDiscountRuleSubTotal.doubleValue()) {
								// For example, an amount of 25.00 with a threshold of 20.00 and a
								// discount of 0.10 returns 2.5, and a mode 1 rule with a discount
								// of 3 would return 3.0; below the threshold the loop moves on.
								return orderTotalAmount.doubleValue() * orderDiscountRuleDiscount.doubleValue();
							}
						}
					}
				}
			}
		}

		// Reached when the branch has no rules or when no rule applies.
		return 0;
	}
}
