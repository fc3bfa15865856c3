/*
 * Creates idempotency keys and lists the keys of one customer through the injected RestTemplate,
 * which must be set first. Creation wraps a payment-gateway request and POSTs it. Listing builds a
 * query URI and passes it through CommonUtil.getDecodeUrl.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.IdempotencyKey;
import com.selnenix.core.paymentgateway.request.IdempotencyKeyRequest;
import com.selnenix.core.request.api.v1.CreateIdempotencyKeyRequest;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class IdempotencyKeyService {

	private static final String APIURL = "https://api.shop.example/api/v1";

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public IdempotencyKey createIdempotencyKey(IdempotencyKeyRequest idempotencyKeyRequest) throws Exception {
		String url = APIURL + "/idempotencykeys";
		CreateIdempotencyKeyRequest request = new CreateIdempotencyKeyRequest();
		request.setIdempotencyKeyRequest(idempotencyKeyRequest);
		// The gateway request is nested inside CreateIdempotencyKeyRequest, and the created key is
		// parsed from the response.
		return restTemplate.postForObject(url, request, IdempotencyKey.class);
	}

	public Collection<IdempotencyKey> findIdempotencyKeys(Integer customerID) throws Exception {
		String url = APIURL + "/idempotencykeys";
		MultiValueMap<String, String> urlParams = new LinkedMultiValueMap<>();
		// Always added, so a null customerID is sent as the text "null".
		urlParams.add("customerID", String.valueOf(customerID));
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build();
		IdempotencyKey[] idempotencyKeys = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), IdempotencyKey[].class);
		// A missing body yields an empty mutable LinkedList. Otherwise the result is the
		// fixed-size list backed by the response array, so callers should not add to it.
		return idempotencyKeys == null ? new LinkedList<IdempotencyKey>() : Arrays.asList(idempotencyKeys);
	}

}
