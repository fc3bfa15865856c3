/*
 * Reads and creates promo code discount rule transactions through a remote HTTP API, using a
 * RestTemplate that the setter must supply first. The find method builds a query from its non-null
 * filters, passes the URI through CommonUtil.getDecodeUrl, and maps the JSON array reply to a
 * list. The create method wraps the caller's transaction in a request object, posts it, and
 * returns the transaction the server sends back.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.request.api.v1.CreatePromoCodeDiscountRuleTransactionRequest;
import com.selnenix.core.rule.transaction.PromoCodeDiscountRuleTransaction;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class PromoCodeDiscountRuleTransactionService {

	

	private RestTemplate restTemplate;

	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Collection<PromoCodeDiscountRuleTransaction> findPromoCodeDiscountRuleTransactions(
			Integer promoCodeDiscountRuleID, Integer customerID) throws Exception {
		StringBuilder uriBuilder = new StringBuilder("https://api.shopdesk.example/api/v1/promocodediscountruletransactions");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		// Each filter is sent only when non-null; with promoCodeDiscountRuleID null and customerID
		// 8, the query is ?customerID=8.
		if (promoCodeDiscountRuleID != null)
			parameters.add("promoCodeDiscountRuleID", String.valueOf(promoCodeDiscountRuleID));
		if (customerID != null)
			parameters.add("customerID", String.valueOf(customerID));

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(uriBuilder.toString()).queryParams(parameters)
				.build();
		PromoCodeDiscountRuleTransaction[] promoCodeDiscountRuleTransactions = restTemplate
				.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), PromoCodeDiscountRuleTransaction[].class);
		// Arrays.asList returns a fixed-size view of the reply array, so add and remove throw
		// UnsupportedOperationException.
		return Arrays.asList(promoCodeDiscountRuleTransactions);
	}


	public PromoCodeDiscountRuleTransaction createPromoCodeDiscountRuleTransaction(
			PromoCodeDiscountRuleTransaction promoCodeDiscountTransaction) throws Exception {
		CreatePromoCodeDiscountRuleTransactionRequest request = new CreatePromoCodeDiscountRuleTransactionRequest();
		request.setPromoCodeDiscountRuleTransaction(promoCodeDiscountTransaction);

		// The caller's transaction travels inside the request wrapper, not as the top-level body.
		return restTemplate.postForObject("https://api.shopdesk.example/api/v1/promocodediscountruletransactions", request,
				PromoCodeDiscountRuleTransaction.class);

	}

	

}
