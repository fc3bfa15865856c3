/*
 * Lists all cuisine types and fetches a map from cuisine type name to a branch count, both as GET
 * calls through the injected RestTemplate that must be set first.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.CuisineType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

public class CuisineTypeService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public CuisineTypeService() {

	}
	public Collection<CuisineType> findAll(){
		String url = "https://api.foodplatform.example/rest/cuisinetype";
		CuisineType[] result = restTemplate.getForObject(url,CuisineType[].class);
		return Arrays.asList(result);
	}
	
	public Map<String,Integer> findCuisineTypeNameWithTotalBranchesCounter(){
		String url = "https://api.foodplatform.example/rest/cuisinetype/find-cuisinetypename-with-branchescounter";
		// JSON object keys are always strings, which matches the String keys of the declared map.
		return restTemplate.getForObject(url,Map.class);
	}
}
