/*
 * Creates company locale records and deletes them by company ID through a remote REST API, using
 * the RestTemplate that setRestTemplate must supply first.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.CompanyLocale;

import org.springframework.web.client.RestTemplate;

public class CompanyLocaleService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public CompanyLocaleService() {

	}
	
	public CompanyLocale insert(CompanyLocale newEntity){
		String url = "https://api.foodplatform.example/rest/companylocale";
		return restTemplate.postForObject(url,newEntity,CompanyLocale.class);
	}
	public boolean deleteCompanyLocaleByCompanyId(Integer companyId) {
		String url = "https://api.foodplatform.example/rest/companylocale/delete/company" + "/" + String.valueOf(companyId);
		// Deletion is a GET keyed by company ID, and its Boolean reply is unboxed into the return
		// value.
		return restTemplate.getForObject(url,Boolean.class);
	}
}
