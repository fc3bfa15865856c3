/*
 * Reads and creates order discount rule transactions through a remote HTTP API, using a
 * RestTemplate that the setter supplies. The setter must run before either method, because both
 * methods use the field. The find method turns its optional filters into query parameters, passes
 * the built URI through CommonUtil.getDecodeUrl, and maps the JSON array reply to a list. The
 * create method wraps the transaction in a request object, posts it, and returns the transaction
 * the server sends back.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.request.api.v1.CreateOrderDiscountRuleTransactionRequest;
import com.selnenix.core.rule.transaction.OrderDiscountRuleTransaction;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class OrderDiscountRuleTransactionService {

	private RestTemplate restTemplate;

	

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	
	public Collection<OrderDiscountRuleTransaction> findOrderDiscountRuleTransactions(Integer orderDiscountRuleID,
			Integer customerID) throws Exception {
		StringBuilder uriBuilder = new StringBuilder("https://api.shopdesk.example/api/v1/orderdiscountruletransactions");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		// A null filter is left out entirely, and the map keeps parameters in the order they were
		// added; with orderDiscountRuleID 5 and customerID null, the query is just
		// ?orderDiscountRuleID=5.
		if (orderDiscountRuleID != null)
			parameters.add("orderDiscountRuleID", String.valueOf(orderDiscountRuleID));
		if (customerID != null)
			parameters.add("customerID", String.valueOf(customerID));

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(uriBuilder.toString()).queryParams(parameters)
				.build();
		OrderDiscountRuleTransaction[] orderDiscountRuleTransactions = restTemplate
				.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), OrderDiscountRuleTransaction[].class);

		// Arrays.asList gives a fixed-size list backed by the reply array, so callers cannot add
		// or remove elements.
		return Arrays.asList(orderDiscountRuleTransactions);

	}

	public OrderDiscountRuleTransaction createOrderDiscountRuleTransaction(
			OrderDiscountRuleTransaction orderDiscountTransaction) throws Exception {
		CreateOrderDiscountRuleTransactionRequest request = new CreateOrderDiscountRuleTransactionRequest();
		request.setOrderDiscountRuleTransaction(orderDiscountTransaction);
		return restTemplate.postForObject("https://api.shopdesk.example/api/v1/orderdiscountruletransactions", request,
				OrderDiscountRuleTransaction.class);
	}


}
