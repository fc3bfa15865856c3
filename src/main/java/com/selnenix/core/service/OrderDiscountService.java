/*
 * Thin remote client for order discount rules. Each method builds an endpoint address, appending
 * an ID or path segments where needed, and returns what the remote service answers through the
 * injected RestTemplate, which must be set first. Lookups and deletes go out as GET requests.
 * Insert, update and the paged lookup go out as POST requests with the object as the request body.
 */
package com.selnenix.core.service;

import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;
import com.selnenix.core.rule.OrderDiscountRule;

import org.springframework.web.client.RestTemplate;

public class OrderDiscountService {
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public OrderDiscountRule findById(Integer orderDiscountRuleId) {
		String orderDiscountRuleByIdUrl = "https://api.foodplatform.example/rest/orderdiscount/" + orderDiscountRuleId;
		return restTemplate.getForObject(orderDiscountRuleByIdUrl, OrderDiscountRule.class);
	}
	
	public OrderDiscountRule insert(OrderDiscountRule orderDiscountRule) {
		return restTemplate.postForObject("https://api.foodplatform.example/rest/orderdiscount", orderDiscountRule, OrderDiscountRule.class);
	}

	public OrderDiscountRule update(OrderDiscountRule orderDiscountRule) {
		return restTemplate.postForObject("https://api.foodplatform.example/rest/orderdiscount/update", orderDiscountRule, OrderDiscountRule.class);
	}

	/**
	 * Deletion is a GET on a delete path, and the Boolean answer is unboxed into the primitive
	 * return value.
	 */
	public boolean delete(Integer orderDiscountRuleId) {
		String deleteOrderDiscountRuleByIdUrl = "https://api.foodplatform.example/rest/orderdiscount/delete/" + orderDiscountRuleId;
		return restTemplate.getForObject(deleteOrderDiscountRuleByIdUrl, Boolean.class);
	}
	
	/**
	 * The DataTablesRequest is posted as the body, and the branch ID and order type become path
	 * segments. The reply is bound to the raw DataTablesResponse class.
	 */
	public DataTablesResponse<OrderDiscountRule> findOrderDiscountRulesByBranchIdAndOrderType(Integer branchId, String orderType, DataTablesRequest request) {
		String orderDiscountRulesByBranchIdUrl = "https://api.foodplatform.example/rest/orderdiscount/branch/" + branchId + "/ordertype/" + orderType;
		return restTemplate.postForObject(orderDiscountRulesByBranchIdUrl, request, DataTablesResponse.class);
	}
}
