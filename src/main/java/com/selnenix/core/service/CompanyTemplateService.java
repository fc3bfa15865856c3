/*
 * Reads and maintains company templates through a remote REST API via the injected RestTemplate,
 * which must be set first. Templates are found by their ID or by company ID plus name, and are
 * written by posting the whole entity to the insert or update path.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.CompanyTemplate;

import org.springframework.web.client.RestTemplate;

public class CompanyTemplateService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public CompanyTemplateService() {

	}
	public CompanyTemplate findById(Integer id) {
		String url = "https://api.foodplatform.example/rest/companytemplate" + "/" + String.valueOf(id);
		return restTemplate.getForObject(url,CompanyTemplate.class);
	}
	
	public CompanyTemplate findCompanyTemplateByCompanyIdAndName(Integer companyId,String templateName) {
		String url = "https://api.foodplatform.example/rest/companytemplate/company" + "/" + String.valueOf(companyId);
		// The company ID goes into the path while the template name is posted as the request body,
		// so the name needs no URL encoding.
		return restTemplate.postForObject(url,templateName,CompanyTemplate.class);
		
	}
	
	public CompanyTemplate insert(CompanyTemplate newEntity) {
		String url = "https://api.foodplatform.example/rest/companytemplate";
		return restTemplate.postForObject(url,newEntity,CompanyTemplate.class);
		
	}
	
	public CompanyTemplate update(CompanyTemplate entity) {
		String url = "https://api.foodplatform.example/rest/companytemplate/update";
		return restTemplate.postForObject(url,entity,CompanyTemplate.class);
		
	}
	
	public boolean delete(Integer id){
		String url = "https://api.foodplatform.example/rest/companytemplate/delete" + "/" + String.valueOf(id);
		return restTemplate.getForObject(url,Boolean.class);
		
	}
}
