/*
 * Looks up and maintains branches through a remote REST API, each method mapping to one endpoint
 * called on the injected RestTemplate. Lookups go by ID, by company, by URL path within a company,
 * or to a default branch; writes post the whole branch. setRestTemplate must run before any call,
 * as the constructor leaves the template null.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.FindBranchByUrlPathAndCompanyIdDTO;
import com.selnenix.core.model.Branch;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

public class BranchService {
	
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public BranchService() {

	}
	
	public Branch findById(Integer id) throws Exception {
		// Unlike the other calls here, this reads from the api/v1 branches path rather than the
		// rest/branch path.
		String url = "https://api.foodplatform.example/api/v1/branches" + "/" + String.valueOf(id);
		return restTemplate.getForObject(url,Branch.class);
	}
	
	public Branch findDefaultBranch() {
		String url = "https://api.foodplatform.example/rest/branch/default";
		return restTemplate.getForObject(url,Branch.class);
	}
	
	public Branch findBranchByUrlPathAndCompanyId(Integer companyId,String urlPath) {
		String url = "https://api.foodplatform.example/rest/branch/urlpath";
		// Company ID and URL path travel in a DTO posted as the request body instead of being
		// joined into the URL.
		FindBranchByUrlPathAndCompanyIdDTO findBranchByUrlPathAndCompanyIdDTO = new FindBranchByUrlPathAndCompanyIdDTO();
		findBranchByUrlPathAndCompanyIdDTO.setCompanyId(companyId);
		findBranchByUrlPathAndCompanyIdDTO.setUrlPath(urlPath);
		return restTemplate.postForObject(url,findBranchByUrlPathAndCompanyIdDTO,Branch.class);
	}
	
	public Branch findFirstBranchByCompanyId(Integer companyId) throws Exception {
		String url = "https://api.foodplatform.example/rest/branch/find-first-branch" + "/" + String.valueOf(companyId);
		return restTemplate.getForObject(url,Branch.class);
		
	}
	public Branch insert(Branch newEntity) {
		String url = "https://api.foodplatform.example/rest/branch";
		return restTemplate.postForObject(url,newEntity,Branch.class);
	}
	
	public Branch update(Branch entity) {
		String url = "https://api.foodplatform.example/rest/branch/update";
		return restTemplate.postForObject(url,entity,Branch.class);
	}
	
	public boolean delete(Integer id) {
		String url = "https://api.foodplatform.example/rest/branch/delete" + "/" + String.valueOf(id);
		// The Boolean reply is unboxed into the primitive return value, so the endpoint has to
		// answer with true or false.
		return restTemplate.getForObject(url,Boolean.class);
	}
	
	public DataTablesResponse<Branch> findAll(DataTablesRequest dataTablesRequest) {
		String url = "https://api.foodplatform.example/rest/branch/find-all";
		return (DataTablesResponse<Branch>) restTemplate.postForObject(url,dataTablesRequest,DataTablesResponse.class);
		
	}
	
	public Collection<Branch> findBranchesByCompanyId(Integer companyId)throws Exception {
		String url = "https://api.foodplatform.example/rest/branch/company" + "/" + String.valueOf(companyId);
		Branch[] result = restTemplate.getForObject(url,Branch[].class);
		// Arrays.asList gives a fixed-size list backed by the array, so callers can replace
		// elements but add or remove throws UnsupportedOperationException.
		return Arrays.asList(result);
		
	}

}
