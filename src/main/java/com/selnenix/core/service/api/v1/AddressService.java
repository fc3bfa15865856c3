/*
 * Wraps the remote address endpoints as plain Java calls. Each method builds an absolute URL and
 * wraps any outgoing Address in a create or update request object. The injected RestTemplate then
 * sends it and maps the JSON reply back to Address objects. setRestTemplate must run first for
 * every method except deleteAddressByID, which opens a short-lived Apache HttpClient of its own.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Address;
import com.selnenix.core.request.api.v1.CreateAddressRequest;
import com.selnenix.core.request.api.v1.UpdateAddressRequest;

import java.util.Arrays;
import java.util.Collection;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.web.client.RestTemplate;

public class AddressService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Address findAddressByID(Integer id) {
		// A null id is concatenated as the text "null", so the path ends in "/null".
		String uriString = "https://api.shopsample.example/api/v1/addresses" + "/" + id;
		return restTemplate.getForObject(uriString, Address.class);
	}

	public Address createAddress(Address address) throws Exception {
		String uriString = "https://api.shopsample.example/api/v1/addresses";

		CreateAddressRequest createAddressRequest = new CreateAddressRequest();
		createAddressRequest.setAddress(address);

		address = restTemplate.postForObject(uriString, createAddressRequest, Address.class);
		return address;
	}

	public Integer deleteAddressByID(Integer id) throws Exception {
		String uriString = "https://api.shopsample.example/api/v1/addresses" + "/" + id;
		// Any status, including 4xx or 5xx, comes back as the return value rather than as an
		// exception. A new client is built and closed on every call.
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
			HttpDelete httpDelete = new HttpDelete(uriString);
			httpDelete.setHeader("Content-Type", "application/json");
			// The response body is not read; the response is closed once the status is taken.
			try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {
				return response.getStatusLine().getStatusCode();
			}
		}
	}

	public void updateAddress(Address address) throws Exception {
		String uriString = "https://api.shopsample.example/api/v1/addresses";
		UpdateAddressRequest updateAddressRequest = new UpdateAddressRequest();
		updateAddressRequest.setAddress(address);

		// put returns nothing, so no reply is handed back, and the target is the collection URL
		// with no id in the path.
		restTemplate.put(uriString, updateAddressRequest, Address.class);
	}

	public Collection<Address> findAddresses(Integer offset, Integer limit, Integer customerId) throws Exception {
		String url = "https://api.shopsample.example/api/v1/addresses" + "?customerID=" + customerId + "&limit=" + limit
				+ "&offset=" + offset;

		// The reply array is wrapped as a fixed-size list, so callers cannot add or remove. An
		// empty reply body gives a null array, and Arrays.asList then throws NullPointerException.
		return Arrays.asList(restTemplate.getForObject(url, Address[].class));

	}

}
