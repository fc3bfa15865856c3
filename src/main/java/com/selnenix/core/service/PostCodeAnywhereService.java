/*
 * Asks a remote postcode service whether a postcode is complete or valid for a company's locale.
 * Each method packs its arguments into a DTO, posts it through the injected RestTemplate, which
 * must be set first, and unboxes the Boolean reply.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.IsFullPostCodeDTO;
import com.selnenix.core.dto.IsPostCodeValidDTO;

import java.util.Locale;

import org.springframework.web.client.RestTemplate;

public class PostCodeAnywhereService {
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public boolean isFullPostCode(Locale companyLocale, String postCode) throws Exception	{
		IsFullPostCodeDTO isFullPostCodeDTO = new IsFullPostCodeDTO();
		isFullPostCodeDTO.setCompanyLocale(companyLocale);
		isFullPostCodeDTO.setPostCode(postCode);
		return restTemplate.postForObject("https://api.foodplatform.example/rest/postcodeanywhere/is-full-postcode", isFullPostCodeDTO, Boolean.class);
	}

	/**
	 * searchFor is passed through unchanged in the DTO alongside the locale and postcode, and the
	 * remote side alone decides the verdict.
	 */
	public boolean isPostCodeValid(Locale companyLocale, String postCode, String searchFor) {
		IsPostCodeValidDTO isPostCodeValidDTO = new IsPostCodeValidDTO();
		isPostCodeValidDTO.setCompanyLocale(companyLocale);
		isPostCodeValidDTO.setPostCode(postCode);
		isPostCodeValidDTO.setSearchFor(searchFor);
		return restTemplate.postForObject("https://api.foodplatform.example/rest/postcodeanywhere/is-postcode-valid", isPostCodeValidDTO, Boolean.class);
	}
}
