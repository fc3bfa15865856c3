/*
 * Reads and maintains companies through a remote REST API via the injected RestTemplate, which
 * setRestTemplate must supply before any call. Companies are found by ID or by website ID, or
 * listed in full either as a collection or as a DataTables page.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Company;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

public class CompanyService {
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public CompanyService() {

	}
	
	public Company findById(Integer id) throws Exception{
		// This lookup uses the api/v1 companies path; every other call here goes to rest/company.
		String url = "https://api.foodplatform.example/api/v1/companies" + "/" + String.valueOf(id);
		return restTemplate.getForObject(url,Company.class);
	}
	
	public Company findCompanyByWebsiteId(Integer websiteId) {
		String url = "https://api.foodplatform.example/rest/company/website" + "/" + String.valueOf(websiteId);
		return restTemplate.getForObject(url,Company.class);
	}
	
	public Company insert(Company newEntity){
		String url = "https://api.foodplatform.example/rest/company";
		return restTemplate.postForObject(url,newEntity,Company.class);
	}
	
	public Company update(Company entity) {
		String url = "https://api.foodplatform.example/rest/company/update";
		return restTemplate.postForObject(url,entity,Company.class);
	}
	
	public boolean delete(Integer id) {
		String url = "https://api.foodplatform.example/rest/company/delete" + "/" + String.valueOf(id);
		return restTemplate.getForObject(url,Boolean.class);
	}
	
	public Collection<Company> findAll(){
		// The list and insert calls share this path and differ only by HTTP method: GET here, POST
		// in insert.
		String url = "https://api.foodplatform.example/rest/company";
		Company[] result = restTemplate.getForObject(url,Company[].class);
		// Fixed-size list view over the returned array; adding or removing elements throws.
		return Arrays.asList(result);
	}
	
	public DataTablesResponse<Company> findAll(DataTablesRequest dataTablesRequest){
		String url = "https://api.foodplatform.example/rest/company/find-all";
		return (DataTablesResponse<Company>) restTemplate.postForObject(url,dataTablesRequest,DataTablesResponse.class);
	}
	

}
