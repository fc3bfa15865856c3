/*
 * Talks to the backend's Stripe endpoints for ephemeral keys, customer cards, customers and
 * charges. Key and card calls go through the injected RestTemplate. Customer creation, customer
 * update and charges instead build a fresh Apache HttpClient for each call. They send JSON
 * serialised by Gson, read the whole body as UTF-8 text, print it, and parse it with Gson into an
 * ID string, a StripeCustomer or a raw map. The two customer methods throw on a non-2xx status.
 * The charge method returns the parsed body whatever the status.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.EphemeralKey;
import com.selnenix.core.model.ExternalAccount;
import com.selnenix.core.model.ExternalAccountCollection;
import com.selnenix.core.model.StripeCustomer;
import com.selnenix.core.paymentgateway.request.stripe.StripeChargeRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerCardRequest;
import com.selnenix.core.paymentgateway.request.stripe.StripeCustomerRequest;
import com.selnenix.core.request.api.v1.CreateStripeChargeRequest;
import com.selnenix.core.request.api.v1.CreateStripeCustomerCardRequest;
import com.selnenix.core.request.api.v1.CreateStripeCustomerKeyRequest;
import com.selnenix.core.request.api.v1.CreateStripeCustomerRequest;
import com.selnenix.core.request.api.v1.UpdateStripeCustomerRequest;
import com.selnenix.core.util.CommonUtil;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class StripeService {
	private RestTemplate restTemplate;

	

	/**
	 * Only the key and card methods need this; the customer and charge methods build their own
	 * clients.
	 */
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public EphemeralKey createCustomerKeyWithAPIVersion(CreateStripeCustomerKeyRequest request) {

		// The caller's request is posted unchanged, with no wrapper, and the reply is mapped to
		// EphemeralKey.
		return restTemplate.postForObject("https://api.shopdesk.example/api/v1/stripe/ephemeral-keys", request,
				EphemeralKey.class);

	}

	public ExternalAccount createCustomerCards(String customerID, StripeCustomerCardRequest stripeCustomerCardRequest)
			throws Exception {
		// Card creation and card listing share this sources URL and differ only by POST versus
		// GET; customerID goes into the path as given.
		String url = "https://api.shopdesk.example/api/v1/stripe/customers/" + customerID + "/sources";
		CreateStripeCustomerCardRequest createStripeCustomerCardRequest = new CreateStripeCustomerCardRequest();
		createStripeCustomerCardRequest.setStripeCustomerCardRequest(stripeCustomerCardRequest);
		return restTemplate.postForObject(url, createStripeCustomerCardRequest, ExternalAccount.class);
	}

	public ExternalAccountCollection findCustomerCards(String customerID, Integer branchID, String object,
			Integer limit) throws Exception {

		String url = "https://api.shopdesk.example/api/v1/stripe/customers/" + customerID + "/sources";
		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		if (branchID != null)
			parameters.add("branchID", String.valueOf(branchID));
		// The object parameter is tested with hasText, so null, empty and whitespace-only values
		// are all left out, while branchID and limit are skipped only when null. For example,
		// branchID 2, a blank object and limit 10 give ?branchID=2&limit=10.
		if (StringUtils.hasText(object))
			parameters.add("object", String.valueOf(object));
		if (limit != null)
			parameters.add("limit", String.valueOf(limit));

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(parameters).build();
		return restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), ExternalAccountCollection.class);

	}

	public void deleteCustomerCards(String customerID, String cardID, Integer branchID) throws Exception {

		// The card ID follows the customer ID in the path, and branchID, when given, is the only
		// query parameter.
		StringBuilder uriBuilder = new StringBuilder(
				"https://api.shopdesk.example/api/v1/stripe/customers/" + customerID + "/sources/"
						+ cardID);

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		if (branchID != null)
			parameters.add("branchID", String.valueOf(branchID));

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(uriBuilder.toString()).queryParams(parameters)
				.build();
		restTemplate.delete(CommonUtil.getDecodeUrl(uriComponents.toUri()));

	}

	public String createStripeCustomer(StripeCustomerRequest stripeCustomerRequest) throws Exception {
		CreateStripeCustomerRequest createStripeCustomerRequest = new CreateStripeCustomerRequest();
		createStripeCustomerRequest.setStripeCustomerRequest(stripeCustomerRequest);

		// Gson serialises the wrapper here, not a RestTemplate converter, so the JSON field names
		// follow Gson's default naming of the wrapper's fields.
		String json = new Gson().toJson(createStripeCustomerRequest);
		// A new client is built on every call and is closed when the call ends, which also
		// releases the connection behind the response stream.
		CloseableHttpClient client = HttpClientBuilder.create().build();
		try {

			HttpPost post = new HttpPost("https://api.shopdesk.example/api/v1/stripe/customers");
			post.setHeader("Content-Type", "application/json");
			// The JSON is encoded as UTF-8, the same charset the response is read with.
			post.setEntity(new StringEntity(json, "UTF-8"));

			HttpResponse response = client.execute(post);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

			String line = "";
			StringBuffer responseOutput = new StringBuffer();

			// readLine drops line breaks, so the lines are joined with nothing between them; valid
			// JSON keeps its meaning, since newlines in it can only be whitespace between tokens.
			while ((line = bufferedReader.readLine()) != null) {
				responseOutput.append(line);
			}

			System.out.println(responseOutput);

			// The status is checked only after the body has been read and printed, so an error
			// body still reaches the output before the exception is thrown.
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode < 200 || statusCode >= 300) {
				throw new Exception("Customer creation returned HTTP status " + statusCode);
			}

			// Gson parses the body into an untyped map. The id entry is returned as the new
			// customer's identifier. The result is null when the body has no id, and a
			// ClassCastException occurs if the id is not a string.
			Map<String, Object> stripeCustomerResponse = new Gson().fromJson(String.valueOf(responseOutput), Map.class);
			return (String) stripeCustomerResponse.get("id");
		} finally {
			client.close();
		}

	}

	public StripeCustomer updateStripeCustomer(StripeCustomerRequest stripeCustomerRequest) throws Exception {

		UpdateStripeCustomerRequest updateStripeCustomerRequest = new UpdateStripeCustomerRequest();
		updateStripeCustomerRequest.setStripeCustomerRequest(stripeCustomerRequest);
		HttpEntity<UpdateStripeCustomerRequest> httpEntity = new HttpEntity<UpdateStripeCustomerRequest>(
				updateStripeCustomerRequest);

		// The flow is the same as createStripeCustomer, but it sends a PUT to the customers path;
		// the client is closed in finally whether the call returns or throws.
		String json = new Gson().toJson(updateStripeCustomerRequest);
		CloseableHttpClient client = HttpClientBuilder.create().build();
		try {
			HttpPut put = new HttpPut("https://api.shopdesk.example/api/v1/stripe/customers");
			put.setHeader("Content-Type", "application/json");
			put.setEntity(new StringEntity(json, "UTF-8"));

			HttpResponse response = client.execute(put);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

			String line = "";
			StringBuffer responseOutput = new StringBuffer();

			while ((line = bufferedReader.readLine()) != null) {
				responseOutput.append(line);
			}

			System.out.println(responseOutput);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode < 200 || statusCode >= 300) {
				throw new Exception("Customer update returned HTTP status " + statusCode);
			}

			// The body is mapped to StripeCustomer only after a successful HTTP status.
			StripeCustomer stripeCustomer = new Gson().fromJson(String.valueOf(responseOutput), StripeCustomer.class);

			return stripeCustomer;
		} finally {
			client.close();
		}

	}

	/**
	 * The method declares only IOException because it raises no exception of its own for a non-2xx
	 * status.
	 */
	public Map<String, Object> createCharges(StripeChargeRequest stripeChargeRequest) throws IOException {
		CreateStripeChargeRequest createStripeChargeRequest = new CreateStripeChargeRequest();
		createStripeChargeRequest.setStripeChargeRequest(stripeChargeRequest);

		String json = new Gson().toJson(createStripeChargeRequest);
		CloseableHttpClient client = HttpClientBuilder.create().build();
		try {
			HttpPost post = new HttpPost("https://api.shopdesk.example/api/v1/stripe/charges");
			post.setHeader("Content-Type", "application/json");
			post.setEntity(new StringEntity(json, "UTF-8"));

			HttpResponse response = client.execute(post);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

			String line = "";
			StringBuffer responseOutput = new StringBuffer();

			while ((line = bufferedReader.readLine()) != null) {
				responseOutput.append(line);
			}

			System.out.println(responseOutput);

			// Gson maps JSON numbers inside an untyped map to Double, so an amount of 1000 in the
			// reply comes back as 1000.0.
			return new Gson().fromJson(String.valueOf(responseOutput), Map.class);
		} finally {
			client.close();
		}

	}

}
