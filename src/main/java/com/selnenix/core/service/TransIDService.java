/*
 * Obtains a new transaction id string from the backend by posting the order type as the body;
 * setRestTemplate must be called first.
 */
package com.selnenix.core.service;

import org.springframework.web.client.RestTemplate;

public class TransIDService {

	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }
	
	public String insertNewTransaction(String orderType) throws Exception {
		return restTemplate.postForObject("https://api.backend.example/rest/transid/new/old",
				orderType, String.class);
    }
	
}
