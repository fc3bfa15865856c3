/*
 * Lookup by ID, filtered listing, create, update and delete for options through the injected
 * RestTemplate, which must be set first. Listing sends only the filters given and passes the built
 * URI through CommonUtil.getDecodeUrl. Update uses exchange with PUT so that the server's copy is
 * returned.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Option;
import com.selnenix.core.request.api.v1.CreateOptionRequest;
import com.selnenix.core.request.api.v1.UpdateOptionRequest;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class OptionService {
	
	private static final String APIURL = "https://api.shop.example/api/v1";
	
	/**
	 * Null until setRestTemplate is called.
	 */
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate){
		this.restTemplate = restTemplate;
	}
	
	public Option findOptionByID(Integer optionID) throws Exception {
		String url = APIURL + "/options/" + optionID;
		return restTemplate.getForObject(url, Option.class);
	}
	
	/**
	 * @param active 1 -> query all active options, 0 -> query all inactive options, null -> query all options
	 */
	public Collection<Option> findOptionsByOptionGroupID(Integer optionGroupID, Integer active) {
		// With optionGroupID 7 and active 1, the request is /options?optionGroupID=7&active=1;
		// with both null, it is a bare /options.
		String url = APIURL + "/options";
		Option[] options = null;
		MultiValueMap<String, String> urlParams = new LinkedMultiValueMap<>();
		if (optionGroupID != null) urlParams.add("optionGroupID", String.valueOf(optionGroupID));
		if (active != null) urlParams.add("active", String.valueOf(active));
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build();
		// The requested address is whatever CommonUtil.getDecodeUrl returns for the encoded URI.
		options = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), Option[].class);
		// A response with no body makes Arrays.asList throw NullPointerException.
		return Arrays.asList(options);
	}
	
	public Option createOption(Option option) {
		String url = APIURL + "/options";
		CreateOptionRequest request = new CreateOptionRequest();
		request.setOption(option);
		return restTemplate.postForObject(url, request, Option.class);
	}
	
	public Option updateOption(Option option) {
		// The path carries no ID, so the body alone identifies the option being updated.
		String url = APIURL + "/options";
		UpdateOptionRequest request = new UpdateOptionRequest();
		request.setOption(option);
		HttpEntity<UpdateOptionRequest> httpentity = new HttpEntity<UpdateOptionRequest>(request);
		return restTemplate.exchange(url, HttpMethod.PUT, httpentity, Option.class).getBody();
	}
	
	public void deleteOptionByID(Integer optionID) {
		String url = APIURL + "/options/" + optionID;
		// The ID goes into the path; RestTemplate.delete returns nothing.
		restTemplate.delete(url);
	}
	
}
