/*
 * Fetches pre-order time sessions, and books or confirms a pre-order time slot, through a remote
 * HTTP API. It uses a RestTemplate that the setter must supply before any call. The two read
 * methods differ only in their path, delivery or collection. Each one adds only its non-null
 * arguments as query parameters, sends the URI through CommonUtil.getDecodeUrl, and turns the JSON
 * array reply into a list. The book and confirm methods wrap the customer ID and slot in their own
 * request types and post them. They return the Boolean the server replies with.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.PreOrderSession;
import com.selnenix.core.model.PreOrderTimeSlot;
import com.selnenix.core.request.api.v1.BookPreOrderTimeSlotRequest;
import com.selnenix.core.request.api.v1.ConfirmPreOrderTimeSlotRequest;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class PreOrderingService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Collection<PreOrderSession> getDeliveryPreOrderingTimes(Integer branchID, String language) throws Exception {

		StringBuilder uriBuilder = new StringBuilder("https://api.shopdesk.example/api/v1/preorderings/delivery");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();

		// Both filters are optional; with branchID 3 and language null, the query becomes
		// ?branchID=3.
		if (branchID != null)
			parameters.add("branchID", String.valueOf(branchID));
		if (language != null)
			parameters.add("language", language);

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(uriBuilder.toString()).queryParams(parameters)
				.build();

		PreOrderSession[] preOrderSessions = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()),
				PreOrderSession[].class);
		// The list is fixed-size and backed by the reply array, so callers cannot add or remove
		// sessions.
		return Arrays.asList(preOrderSessions);
	}

	public Collection<PreOrderSession> getCollectionPreOrderingTimes(Integer branchID, String language)
			throws Exception {
		StringBuilder uriBuilder = new StringBuilder(
				"https://api.shopdesk.example/api/v1/preorderings/collection");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();

		if (branchID != null)
			parameters.add("branchID", String.valueOf(branchID));
		if (language != null)
			parameters.add("language", language);

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(uriBuilder.toString()).queryParams(parameters)
				.build();

		PreOrderSession[] preOrderSessions = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()),
				PreOrderSession[].class);
		// Same result shape as the delivery variant; an empty JSON array gives an empty list.
		return Arrays.asList(preOrderSessions);

	}

	public Boolean bookPreOrderTimeSlot(Integer customerID, PreOrderTimeSlot preOrderTimeSlot) throws Exception {
		StringBuilder uriBuilder = new StringBuilder("https://api.shopdesk.example/api/v1/preorderings/bookpreordertimeslot");
		BookPreOrderTimeSlotRequest request = new BookPreOrderTimeSlotRequest();
		request.setCustomerId(customerID);
		request.setPreOrderTimeSlot(preOrderTimeSlot);

		return restTemplate.postForObject(uriBuilder.toString(), request, Boolean.class);

	}

	/**
	 * Booking and confirming send the same customer and slot data; only the request type and the
	 * path differ.
	 */
	public Boolean confirmPreOrderTimeSlot(Integer customerID, PreOrderTimeSlot preOrderTimeSlot) throws Exception {
		StringBuilder uriBuilder = new StringBuilder("https://api.shopdesk.example/api/v1/preorderings/confirmpreordertimeslot");
		ConfirmPreOrderTimeSlotRequest request = new ConfirmPreOrderTimeSlotRequest();
		request.setCustomerId(customerID);
		request.setPreOrderTimeSlot(preOrderTimeSlot);

		return restTemplate.postForObject(uriBuilder.toString(), request, Boolean.class);
	}

}
