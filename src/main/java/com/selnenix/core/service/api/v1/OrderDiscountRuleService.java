/*
 * Lists order discount rules matching optional filters through the injected RestTemplate, which
 * must be set first. The query is built and then passed through CommonUtil.getDecodeUrl before the
 * request is sent.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class OrderDiscountRuleService {
	
	private static final String APIURL = "https://api.shop.example/api/v1";
	
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate){
		this.restTemplate = restTemplate;
	}

	/**
	 * Each filter is added only when non-null, so an empty orderType is still sent as ordertype=.
	 * Note the lowercase key. For example, branchID 5 and active 1 give ?branchID=5&active=1.
	 */
	public Collection<OrderDiscountRule> findOrderDiscountRules(String orderType, Integer branchID, Integer active, Integer archive) {
		String url = APIURL + "/orderdiscountrules";
		OrderDiscountRule[] orderdiscountrules = null;
		MultiValueMap<String, String> urlParams = new LinkedMultiValueMap<>();
		if (branchID != null) urlParams.add("branchID", String.valueOf(branchID));
		if (orderType != null) urlParams.add("ordertype", orderType);
		if (active != null) urlParams.add("active", String.valueOf(active));
		if (archive != null) urlParams.add("archive", String.valueOf(archive));
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build();
		// The address requested is CommonUtil.getDecodeUrl's result for the encoded URI.
		orderdiscountrules = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), OrderDiscountRule[].class);
		// A response with no body makes Arrays.asList throw NullPointerException.
		return Arrays.asList(orderdiscountrules);
	}
	
}
