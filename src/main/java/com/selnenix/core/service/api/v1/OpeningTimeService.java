/*
 * Asks the server whether a branch is serving now by POSTing the inputs as an
 * IsBranchServingNowDTO and reading back a Boolean.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.dto.IsBranchServingNowDTO;

import org.springframework.web.client.RestTemplate;

public class OpeningTimeService {
	
	private static final String APIURL = "https://api.shop.example/api/v1";
	
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate){
		this.restTemplate = restTemplate;
	}
	
	/**
	 * All four arguments, nulls included, are copied unchanged into the DTO. The answer is the
	 * Boolean read straight from the response body.
	 */
	public Boolean isBranchServingNow(Integer pickupBranchID, String orderType, Integer minsBeforeClose, String timeZoneId) throws Exception {
		IsBranchServingNowDTO isBranchServingNowDTO = new IsBranchServingNowDTO();
		isBranchServingNowDTO.setBranchId(pickupBranchID);
		isBranchServingNowDTO.setOrderType(orderType);
		isBranchServingNowDTO.setMinsBeforeClose(minsBeforeClose);
		isBranchServingNowDTO.setTimeZoneId(timeZoneId);
		String url = APIURL + "/openingtimes/serving-now";
		return restTemplate.postForObject(url, isBranchServingNowDTO, Boolean.class);
	}
	
}
