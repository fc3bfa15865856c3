/*
 * Reads and changes remote companies and two collections nested under a company: its branches and
 * its company locales. Companies are created and updated by wrapping them in request objects.
 * Locales are created under the path of the company they name. All calls use the RestTemplate set
 * by setRestTemplate, which must run first.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CompanyLocale;
import com.selnenix.core.request.api.v1.CreateCompanyLocaleRequest;
import com.selnenix.core.request.api.v1.CreateCompanyRequest;
import com.selnenix.core.request.api.v1.UpdateCompanyRequest;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class CompanyService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Collection<Branch> findBranchesByCompanyID(Integer companyId, Integer offset, Integer limit) {
		// For example, companyId 4, offset 0 and limit 25 give
		// "/companies/4/branches?offset=0&limit=25". A null offset or limit appears as "null".
		String url = "https://api.shopsample.example/api/v1/companies" + "/" + companyId + "/branches" + "?offset=" + offset
				+ "&limit=" + limit;
		return Arrays.asList(restTemplate.getForObject(url, Branch[].class));
	}

	public Company findCompanyByID(Integer id) {
		String url = "https://api.shopsample.example/api/v1/companies" + "/" + id;
		return restTemplate.getForObject(url, Company.class);
	}

	public Company createCompany(Company company, Integer id) {
		CreateCompanyRequest createCompanyRequest = new CreateCompanyRequest();
		createCompanyRequest.setCompany(company);
		// The server's reply is deserialized into a new Company that replaces the local reference.
		// The object passed in is not updated.
		company = restTemplate.postForObject("https://api.shopsample.example/api/v1/companies", createCompanyRequest,
				Company.class);
		return company;
	}

	public Company updateCompany(Company company, Integer id) {
		UpdateCompanyRequest updateCompanyRequest = new UpdateCompanyRequest();
		updateCompanyRequest.setCompany(company);
		HttpEntity<UpdateCompanyRequest> request = new HttpEntity<UpdateCompanyRequest>(updateCompanyRequest);
		// No id is put in the URL. exchange with PUT is used so the server's reply can be
		// returned.
		ResponseEntity<Company> resp = restTemplate.exchange("https://api.shopsample.example/api/v1/companies", HttpMethod.PUT,
				request, Company.class);
		return resp.getBody();
	}

	public void deleteCompanyByID(Integer id) {
		String url = "https://api.shopsample.example/api/v1/companies" + "/" + id;
		restTemplate.delete(url);
	}

	public Collection<Company> findComapnies(Integer offset, Integer limit) {
		String url = "https://api.shopsample.example/api/v1/companies" + "?offset=" + offset + "&limit=" + limit;
		return Arrays.asList(restTemplate.getForObject(url, Company[].class));
	}

	public Collection<CompanyLocale> findCompanyLocale(Integer companyId, Boolean isDefault) {
		String uriString = "https://api.shopsample.example/api/v1/companies" + "/" + companyId + "/companylocales"
				+ "?default=" + isDefault;
		return Arrays.asList(restTemplate.getForObject(uriString, CompanyLocale[].class));

	}

	public CompanyLocale createCompanyLocale(CompanyLocale companyLocale) {
		// The path comes from the locale's own companyId, so that id must be set. A null locale
		// throws NullPointerException before any request is sent.
		String uriString = "https://api.shopsample.example/api/v1/companies" + "/" + companyLocale.getCompanyId()
				+ "/companylocales";

		CreateCompanyLocaleRequest createCompanyLocaleRequest = new CreateCompanyLocaleRequest();
		createCompanyLocaleRequest.setCompanyLocale(companyLocale);

		companyLocale = restTemplate.postForObject(uriString, createCompanyLocaleRequest, CompanyLocale.class);
		return companyLocale;
	}

	public void deleteCompanyLocalesByCompanyId(Integer companyId) {
		// The delete targets the whole companylocales collection of the company rather than a
		// single locale.
		String uriString = "https://api.shopsample.example/api/v1/companies" + "/" + companyId + "/companylocales";
		restTemplate.delete(uriString);
	}

}
