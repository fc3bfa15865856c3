/*
 * Reads, creates, updates and deletes remote allergy records through the injected RestTemplate,
 * which setRestTemplate must supply before any call. Outgoing allergies are wrapped in create or
 * update request objects. Lookups and the update return the server's JSON mapped back to Allergy.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Allergy;
import com.selnenix.core.request.api.v1.CreateAllergyRequest;
import com.selnenix.core.request.api.v1.UpdateAllergyRequest;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class AllergyService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	public Allergy findAllergyByID(Integer id) {
		String url = "https://api.shopsample.example/api/v1/allergies" + "/" + id;
		return restTemplate.getForObject(url, Allergy.class);
	}
	 
	public Collection<Allergy> findAllergiesByCompanyID(Integer companyId) throws Exception {

		StringBuilder url = new StringBuilder("https://api.shopsample.example/api/v1/allergies");
		// For companyId 7 the single parameter becomes "?companyID=7"; a null id becomes
		// "companyID=null".
		MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
		queryParams.add("companyID", String.valueOf(companyId));
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(queryParams)
				.build();
		// The built URI goes through CommonUtil.getDecodeUrl, and that result, not the URI itself,
		// is what gets requested. The array reply becomes a fixed-size list.
		return Arrays.asList(restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), Allergy[].class));
	}
	
	public Allergy createAllergy(Allergy allergy) {
		StringBuilder url = new StringBuilder("https://api.shopsample.example/api/v1/allergies");
    	
    	CreateAllergyRequest createAllergyRequest = new CreateAllergyRequest();
    	createAllergyRequest.setAllergy(allergy);
    	
    	allergy = restTemplate.postForObject(url.toString(), createAllergyRequest, Allergy.class);
    	
        return allergy;
    	 
	}

	public Allergy updateAllergy(Allergy allergy) {
		// The id goes in the path, so allergy must be non-null with an id set. A null allergy
		// throws NullPointerException before any request is sent.
		String uriString = "https://api.shopsample.example/api/v1/allergies" + "/" + allergy.getId();
		UpdateAllergyRequest updateAllergyRequest = new UpdateAllergyRequest();
		updateAllergyRequest.setAllergy(allergy);

		HttpEntity<UpdateAllergyRequest> request = new HttpEntity<UpdateAllergyRequest>(updateAllergyRequest);
		// exchange with PUT is used because RestTemplate.put would return nothing. The response
		// body is the allergy as the server sends it back.
		ResponseEntity<Allergy> resp = restTemplate.exchange(uriString, HttpMethod.PUT, request, Allergy.class);
		return resp.getBody();
	}

	public void deleteAllergyByID(Integer id) {
		String uriString = "https://api.shopsample.example/api/v1/allergies" + "/" + id;
		restTemplate.delete(uriString);
	}
	
}
