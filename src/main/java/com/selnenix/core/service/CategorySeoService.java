/*
 * Fetches and maintains the SEO record of a category through a remote REST API using the injected
 * RestTemplate, which must be set through setRestTemplate before any call. Reads and deletes
 * address the record by category ID rather than by its own ID.
 */
package com.selnenix.core.service;

import com.selnenix.core.seo.CategorySeo;

import org.springframework.web.client.RestTemplate;

public class CategorySeoService {
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public CategorySeoService() {

	}
	
	
	public CategorySeo findByCategoryId(Integer categoryId) {
			String url = "https://api.foodplatform.example/rest/categoryseo/category" + "/" + String.valueOf(categoryId);
			return restTemplate.getForObject(url,CategorySeo.class);
			
		
	}
	
	public CategorySeo insert(CategorySeo categorySeo) {
		String url = "https://api.foodplatform.example/rest/categoryseo";
		return restTemplate.postForObject(url,categorySeo,CategorySeo.class);
	
	}
	
	public CategorySeo update(CategorySeo category) {
		String url = "https://api.foodplatform.example/rest/categoryseo/update";
		return restTemplate.postForObject(url,category,CategorySeo.class);
		
	}
	
	public boolean deleteByCategoryId(Integer id) {
		// The path ends in the category ID, e.g. category 5 gives a path ending in
		// /delete/category/5.
		String url = "https://api.foodplatform.example/rest/categoryseo/delete/category" + "/" + String.valueOf(id);
		return restTemplate.getForObject(url,Boolean.class);
	
	}

}
