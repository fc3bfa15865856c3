/*
 * Reads the address of a customer order and stores new ones through a remote REST API, using the
 * RestTemplate that setRestTemplate must supply first.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.CustomerOrderAddress;

import org.springframework.web.client.RestTemplate;

public class CustomerOrderAddressService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public CustomerOrderAddressService() {

	}
	
	public CustomerOrderAddress findByCustomerOrderId(Integer customerOrderId) {
		// Keyed by customer order ID, not the address's own ID, e.g. order 31 gives a path ending
		// in /customerorder/31.
		String url = "https://api.foodplatform.example/rest/customerorderaddress/customerorder" + "/" + String.valueOf(customerOrderId);
		return restTemplate.getForObject(url,CustomerOrderAddress.class);
	
	}
	
	public CustomerOrderAddress insert(CustomerOrderAddress newEntity) {
		String url = "https://api.foodplatform.example/rest/customerorderaddress";
		return restTemplate.postForObject(url,newEntity,CustomerOrderAddress.class);
		
	}
}
