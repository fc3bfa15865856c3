/*
 * Sends a phone number to one of two remote notification endpoints, mailbox check or fax check, as
 * the body of a PUT through the injected RestTemplate. Nothing is returned, so only a thrown
 * exception signals failure.
 */
package com.selnenix.core.service;

import org.springframework.web.client.RestTemplate;

public class PhoneNotifyService {
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public void notifyPhoneMailBox(String phoneNumber) throws Exception {
		restTemplate.put("https://api.foodplatform.example/rest/phone-notify/notify-mailbox-check", phoneNumber);
	}

	public void notifyPhoneFaxMachine(String phoneNumber) throws Exception {
		restTemplate.put("https://api.foodplatform.example/rest/phone-notify/notify-fax-check", phoneNumber);
	}
}
