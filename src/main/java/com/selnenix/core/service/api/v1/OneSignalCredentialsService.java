/*
 * Lookup by ID, create, update and delete for OneSignal credential records through the injected
 * RestTemplate, which must be set first. Create returns the server's copy, while update and delete
 * return nothing.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.OneSignalCredentials;
import com.selnenix.core.request.api.v1.CreateOneSignalCredentialsRequest;
import com.selnenix.core.request.api.v1.UpdateOneSignalCredentialsRequest;

import org.springframework.web.client.RestTemplate;

public class OneSignalCredentialsService {
	
	private static final String APIURL = "https://api.shop.example/api/v1";
	
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate){
		this.restTemplate = restTemplate;
	}
	
	public OneSignalCredentials findOneSignalCredentialsByID(Integer onesignalcredentialsID) {
		String url = APIURL + "/onesignalcredentials/" + onesignalcredentialsID;
		return restTemplate.getForObject(url, OneSignalCredentials.class);
	}
	
	public OneSignalCredentials createOneSignalCredentials(OneSignalCredentials oneSignalCredentials) {
		String url = APIURL + "/onesignalcredentials";
		CreateOneSignalCredentialsRequest request = new CreateOneSignalCredentialsRequest();
		request.setOneSignalCredentials(oneSignalCredentials);
		// The credentials are wrapped in CreateOneSignalCredentialsRequest and POSTed; the saved
		// record is parsed from the response.
		return restTemplate.postForObject(url, request, OneSignalCredentials.class);
	}
	
	public void deleteOneSignalCredentialsByID(Integer onesignalcredentialsID) {
		String url = APIURL + "/onesignalcredentials/" + onesignalcredentialsID;
		// The ID goes into the path, so null sends a DELETE to /onesignalcredentials/null.
		restTemplate.delete(url);
	}
	
	public void updateOneSignalCredentials(OneSignalCredentials oneSignalCredentials) {
		String url = APIURL + "/onesignalcredentials";
		UpdateOneSignalCredentialsRequest request = new UpdateOneSignalCredentialsRequest();
		request.setOneSignalCredentials(oneSignalCredentials);
		// RestTemplate.put returns void, so the caller gets no updated copy back, and the record
		// is identified only by the body.
		restTemplate.put(url, request, OneSignalCredentials.class);
	}
	
}
