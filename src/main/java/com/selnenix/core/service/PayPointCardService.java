/*
 * Forwards card validation, 3-D Secure authorisation and authorisation-status checks to remote
 * endpoints by posting each request object through the injected RestTemplate, which must be set
 * first. The first two methods return the response body as raw text for the caller to interpret.
 * isAuthorised reads a Boolean reply and unboxes it into a primitive.
 */
package com.selnenix.core.service;

import com.selnenix.core.paymentgateway.request.PayPointIsAuthorisedRequest;
import com.selnenix.core.paymentgateway.request.PayPointThreeDSecureAuthorisationRequest;
import com.selnenix.core.paymentgateway.request.PayPointValidateCardRequest;

import org.springframework.web.client.RestTemplate;

public class PayPointCardService {
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public String validateCard(PayPointValidateCardRequest payPointValidateCardRequest) {
		return restTemplate.postForObject("https://api.foodplatform.example/rest/paypoint/validatecard", payPointValidateCardRequest, String.class);
	}

	public String threeDSecureAuthorisationRequest(PayPointThreeDSecureAuthorisationRequest request) {
		return restTemplate.postForObject("https://api.foodplatform.example/rest/paypoint/threedsecureauthorisation", request, String.class);
	}

	public boolean isAuthorised(PayPointIsAuthorisedRequest request) {
		return restTemplate.postForObject("https://api.foodplatform.example/rest/paypoint/isauthorised", request, Boolean.class);
	}
}
