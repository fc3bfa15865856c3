/*
 * Reads and writes addresses over a remote REST API: each method builds an endpoint path and hands
 * it to the injected RestTemplate, which sends the request and converts the reply. The constructor
 * leaves the template null and it arrives only through setRestTemplate, so that must run before
 * any call.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Address;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import org.springframework.web.client.RestTemplate;

public class AddressService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public AddressService() {

	}

	public Address findById(Integer id){
		// String.valueOf turns the id into the last path segment, e.g. 12 gives a path ending in
		// /address/12; a null id becomes the text null.
		String url = "https://api.foodplatform.example/rest/address" + "/" + String.valueOf(id);
		return restTemplate.getForObject(url,Address.class);
	}
	public DataTablesResponse<Address> findAllByCustomerId(Integer customerId,
			DataTablesRequest dataTablesRequest){
		String url = "https://api.foodplatform.example/rest/address" + "/customer/" + String.valueOf(customerId);
		return restTemplate.postForObject(url,dataTablesRequest,DataTablesResponse.class);
	}
	public Address insert(Address address){
		String url = "https://api.foodplatform.example/rest/address";
		return restTemplate.postForObject(url,address,Address.class);
	}
	public Address update(Address address){
		String url = "https://api.foodplatform.example/rest/address/update";
		return restTemplate.postForObject(url,address,Address.class);
	}
	public boolean delete(Integer id){
		String url = "https://api.foodplatform.example/rest/address/delete"
				+ "/" + String.valueOf(id);
		return restTemplate.getForObject(url,Boolean.class);
	}
}
