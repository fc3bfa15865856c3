/*
 * Lists cities for a company, a country, or both, through GET requests with int ids in the query.
 * setRestTemplate must supply the RestTemplate first.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.City;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

public class CityService {
	
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	public Collection<City> getCitiesFromCompany(int companyId) throws Exception {
		String url = "https://api.shopsample.example/api/v1/cities" + "?companyID=" + companyId;
		return Arrays.asList(restTemplate.getForObject(url, City[].class));
	
	}
	
	public Collection<City> getCitiesFromCountry(int countryId) throws Exception {
		String url = "https://api.shopsample.example/api/v1/cities" + "?countryID=" + countryId;
		return Arrays.asList(restTemplate.getForObject(url, City[].class));
	}
	
	public Collection<City> getCitiesFromCountryAndCompany(int countryId, int companyId) throws Exception {
		// Both ids are always sent, e.g. countryId 3 and companyId 8 give
		// "?countryID=3&companyID=8". The array reply becomes a fixed-size list.
		String url = "https://api.shopsample.example/api/v1/cities" + "?countryID=" + countryId
				+ "&companyID=" + companyId;
		return Arrays.asList(restTemplate.getForObject(url, City[].class));
	}

}
