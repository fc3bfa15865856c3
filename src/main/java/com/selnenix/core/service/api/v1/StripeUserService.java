/*
 * Finds and creates Stripe user records through a remote HTTP API, using a RestTemplate that the
 * setter must supply before any call.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.paymentgateway.StripeUser;
import com.selnenix.core.request.api.v1.CreateStripeUserRequest;
import com.google.gson.Gson;

import org.springframework.web.client.RestTemplate;

public class StripeUserService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public StripeUser findStripeUserByCustomerID(Integer customerID) throws Exception {
		// The customer ID is placed in the path as given.
		String url = "https://api.shopdesk.example/api/v1/stripeuser/" + customerID;
		return restTemplate.getForObject(url, StripeUser.class);
	}

	public StripeUser createStripeUser(StripeUser stripeUser) throws Exception {
		CreateStripeUserRequest request = new CreateStripeUserRequest();
		request.setStripeUser(stripeUser);
		// The Gson JSON is built only for printing; the RestTemplate's message converters
		// serialise the request that is actually sent, separately.
		String json = new Gson().toJson(request);
		System.out.println("//////////////////////////");
		System.out.println(json);
		return restTemplate.postForObject("https://api.shopdesk.example/api/v1/stripeuser", request, StripeUser.class);
	}

}
