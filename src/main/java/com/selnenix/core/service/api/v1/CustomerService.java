/*
 * Wraps the customer endpoints of a remote REST API that sits under one fixed base URL. Most
 * methods send their request through the injected RestTemplate, so setRestTemplate must be called
 * before any of them. Password change and deletion instead build a short-lived Apache HttpClient
 * and serialize the body with Gson. Those two return the raw HTTP status code rather than a parsed
 * body. Deletion uses the inner MyDelete class so that a DELETE request can carry a JSON body.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Customer;
import com.selnenix.core.request.api.v1.AuthenticateCustomerRequest;
import com.selnenix.core.request.api.v1.CreateCustomerRequest;
import com.selnenix.core.request.api.v1.DeleteCustomerRequest;
import com.selnenix.core.request.api.v1.UpdateCustomerPasswordRequest;
import com.selnenix.core.request.api.v1.UpdateCustomerRequest;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class CustomerService {

	/**
	 * Base for every endpoint in this class; each method appends its own path to it.
	 */
	private static final String APIURL = "https://api.shop.example/api/v1";

	/**
	 * Stays null until setRestTemplate runs, so any RestTemplate-based method called before that
	 * throws NullPointerException.
	 */
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * Adds only the non-null filters, so companyID 3 with branchID null requests
	 * /customers/count?companyID=3. build() leaves values unencoded and toUri() encodes them.
	 */
	public Integer countCustomers(Integer companyID, Integer branchID) {
		String url = APIURL + "/customers/count";
		MultiValueMap<String, String> urlParams = new LinkedMultiValueMap<>();
		if (companyID != null) {
			urlParams.add("companyID", String.valueOf(companyID));
		}
		if (branchID != null) {
			urlParams.add("branchID", String.valueOf(branchID));
		}
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build();
		return restTemplate.getForObject(uriComponents.toUri(), Integer.class);
	}

	public Customer findCustomerByID(Integer customerID) throws Exception {
		// The ID is concatenated as is, so a null ID produces the path /customers/null.
		String url = APIURL + "/customers/" + customerID;
		return restTemplate.getForObject(url, Customer.class);
	}

	public Collection<Customer> findCustomers(boolean noCache, Integer offset, Integer limit, String email, String customerType, Integer companyID, Integer branchID)
			throws Exception {
		String url = APIURL + "/customers";
		Customer[] customers = null;
		MultiValueMap<String, String> urlParams = new LinkedMultiValueMap<>();
		// These three are always sent, and String.valueOf turns a null offset or limit into the
		// literal text "null".
		urlParams.add("noCache", String.valueOf(noCache));
		urlParams.add("offset", String.valueOf(offset));
		urlParams.add("limit", String.valueOf(limit));
		if (StringUtils.isNotBlank(email)) {
			// Values are URL-encoded by hand here because build(true) below marks the components
			// as already encoded, so Spring will not encode them again. Changing one side without
			// the other leaves values raw or double-encoded.
			urlParams.add("email", URLEncoder.encode(email, "UTF-8"));
		}
		if (StringUtils.isNotBlank(customerType)) {
			urlParams.add("customerType", URLEncoder.encode(customerType, "UTF-8"));
		}
		if (companyID != null) {
			urlParams.add("companyID", String.valueOf(companyID));
		}
		if (branchID != null) {
			urlParams.add("branchID", String.valueOf(branchID));
		}
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build(true);
		customers = restTemplate.getForObject(uriComponents.toUri(), Customer[].class);
		// The list is fixed-size and backed by the response array; a response with no body gives a
		// null array, and Arrays.asList then throws NullPointerException.
		return Arrays.asList(customers);
	}

	public Customer authenticateCustomer(String userName, String password, Integer companyID) throws Exception {
		String url = APIURL + "/customers/authenticate";
		AuthenticateCustomerRequest request = new AuthenticateCustomerRequest();
		request.setUserName(userName);
		request.setPassword(password);
		request.setCompanyId(companyID);
		// The credentials travel in the POST body, and the Customer is parsed from the response.
		return restTemplate.postForObject(url, request, Customer.class);
	}

	public Integer updateCustomerPassword(String oldPassword, String newPassword, Integer customerID) throws Exception {
		UpdateCustomerPasswordRequest request = new UpdateCustomerPasswordRequest();
		request.setOldPassword(oldPassword);
		request.setNewPassword(newPassword);
		request.setCustomerId(customerID);
		// Gson is needed because this path bypasses RestTemplate and its JSON message converters.
		String json = new Gson().toJson(request);
		// A new client is built for each call, and try-with-resources closes it after the status
		// has been read.
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
			HttpPatch patchRequest = new HttpPatch(APIURL + "/customers");
			patchRequest.setHeader("Content-Type", "application/json");
			// StringEntity is given UTF-8 explicitly, so characters outside ISO-8859-1 arrive
			// intact.
			StringEntity se = new StringEntity(json, "UTF-8");
			patchRequest.setEntity(se);
			HttpResponse httpResponse = httpClient.execute(patchRequest);
			// Any status, including 4xx or 5xx, is returned as a number instead of being thrown.
			// This differs from RestTemplate's default error handling, which throws on error
			// statuses.
			return httpResponse.getStatusLine().getStatusCode();
		}
	}

	public Integer deleteCustomer(String password, Integer customerId) throws Exception {
		DeleteCustomerRequest request = new DeleteCustomerRequest();
		request.setPassword(password);
		request.setCustomerId(customerId);
		String json = new Gson().toJson(request);
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
			// Apache's HttpDelete cannot hold an entity, so this POST subclass is used to send the
			// JSON body with a DELETE verb.
			MyDelete deleteRequest = new MyDelete(APIURL + "/customers");
			deleteRequest.setHeader("Content-Type", "application/json");
			StringEntity se;
			// If the charset is rejected, the stack trace is printed and the request is still
			// sent, but without a body.
			try {
				se = new StringEntity(json, "UTF-8");
				deleteRequest.setEntity(se);
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
			}
			HttpResponse httpResponse = httpClient.execute(deleteRequest);
			return httpResponse.getStatusLine().getStatusCode();
		}
	}

	/**
	 * Inherits body support from HttpPost, while getMethod makes the request line say DELETE.
	 */
	class MyDelete extends HttpPost {
		public MyDelete(String url) {
			super(url);
		}

		@Override
		public String getMethod() {
			return "DELETE";
		}
	}

	public Customer createCustomer(Customer customer) throws Exception {
		String url = APIURL + "/customers";
		CreateCustomerRequest request = new CreateCustomerRequest();
		request.setCustomer(customer);
		// Wraps the customer in CreateCustomerRequest, POSTs it, and returns the Customer the
		// server sends back.
		return restTemplate.postForObject(url, request, Customer.class);
	}

	/**
	 * Update customer by customer id
	 */
	public Customer updateCustomer(Customer customer) {
		// The ID goes into the path, so a null customer throws before any request is made.
		// exchange is used because RestTemplate.put returns no body.
		String url = APIURL + "/customers/" + customer.getId();
		UpdateCustomerRequest request = new UpdateCustomerRequest();
		request.setCustomer(customer);
		HttpEntity<UpdateCustomerRequest> httpentity = new HttpEntity<UpdateCustomerRequest>(request);
		return restTemplate.exchange(url, HttpMethod.PUT, httpentity, Customer.class).getBody();
	}

	/**
	 * Update customer's profile
	 */
	public Customer updateCustomerProfile(Customer customer) throws Exception {
		// Sends the same body as updateCustomer, but to the collection path without an ID; only
		// the URL separates the two operations.
		String url = APIURL + "/customers";
		UpdateCustomerRequest request = new UpdateCustomerRequest();
		request.setCustomer(customer);
		HttpEntity<UpdateCustomerRequest> httpentity = new HttpEntity<UpdateCustomerRequest>(request);
		return restTemplate.exchange(url, HttpMethod.PUT, httpentity, Customer.class).getBody();
	}

}
