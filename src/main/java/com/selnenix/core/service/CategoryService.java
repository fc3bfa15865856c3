/*
 * Queries and maintains categories through a remote REST API via the injected RestTemplate, which
 * setRestTemplate must supply before any call. Single categories come by ID from either the plain
 * or the ignore-status endpoint. Lists come per branch as a plain collection or a DataTables page,
 * and per menu as a page. ID-to-name maps come per branch or menu, and a count per branch is also
 * available.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Category;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class CategoryService {
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public CategoryService() {

	}
	
	
	public Category findById(Integer id){
		String url = "https://api.foodplatform.example/rest/category" + "/" + String.valueOf(id);
		return restTemplate.getForObject(url,Category.class);
	}
	
	/**
	 * Same lookup and reply type as findById, but against the ignore-status endpoint.
	 */
	public Category findByIdIgnoreStatus(Integer id){
		String url = "https://api.foodplatform.example/rest/category/ignore-status" + "/" + String.valueOf(id);
		return restTemplate.getForObject(url,Category.class);
	}
	
	public Category insert(Category category) {
		String url = "https://api.foodplatform.example/rest/category";
		return restTemplate.postForObject(url,category,Category.class);
	
	}
	
	public Category update(Category category) {
		String url = "https://api.foodplatform.example/rest/category/update";
		return restTemplate.postForObject(url,category,Category.class);
		
	}
	
	public boolean delete(Integer id) {
		String url = "https://api.foodplatform.example/rest/category/delete" + "/" + String.valueOf(id);
		return restTemplate.getForObject(url,Boolean.class);
	
	}
	
	/**
	 * Overloaded with the DataTables version below; this one sends a GET to a different path and
	 * returns every category as a fixed-size list backed by the reply array.
	 */
	public Collection<Category> findCategoriesByBranchId(Integer branchId) {
		String url = "https://api.foodplatform.example/rest/category/find-categories-by-branch-id/branch" + "/" + String.valueOf(branchId);
		Category[] result = restTemplate.getForObject(url,Category[].class);
		return Arrays.asList(result);
	}
	
	/**
	 * Posts the DataTablesRequest as the body to the categories/branch path, unlike the GET
	 * overload above.
	 */
	public DataTablesResponse<Category> findCategoriesByBranchId(Integer branchId,DataTablesRequest dataTablesRequest){
		String url = "https://api.foodplatform.example/rest/category/categories/branch" + "/" + String.valueOf(branchId);
		return (DataTablesResponse<Category>) restTemplate.postForObject(url,dataTablesRequest,DataTablesResponse.class);
	}
	
	public DataTablesResponse<Category> findCategoriesByMenuId(Integer menuId,DataTablesRequest dataTablesRequest){
		String url = "https://api.foodplatform.example/rest/category/categories/menu" + "/" + String.valueOf(menuId);
		return (DataTablesResponse<Category>) restTemplate.postForObject(url,dataTablesRequest,DataTablesResponse.class);
	}
	
	/**
	 * The Map is converted with its declared types, so JSON keys arrive as Integers and get
	 * with an Integer finds them.
	 */
	public Map<Integer,String> findCategoryIdNamesByBranchId(Integer branchId){
		String url = "https://api.foodplatform.example/rest/category/get-category-id-names/branch" + "/" + String.valueOf(branchId);
		// exchange with a ParameterizedTypeReference is used because a plain Class token cannot
		// express Map<Integer,String>; the anonymous subclass keeps the type arguments available
		// at runtime.
		return restTemplate.exchange(url,HttpMethod.GET,null,new ParameterizedTypeReference<Map<Integer,String>>(){}).getBody();
	}
	
	public Map<Integer,String> findCategoryIdNamesByMenuId(Integer menuId){
		String url = "https://api.foodplatform.example/rest/category/get-category-id-names/menu" + "/" + String.valueOf(menuId);
		// Same conversion as the branch variant, but for the categories of one menu.
		return restTemplate.exchange(url,HttpMethod.GET,null,new ParameterizedTypeReference<Map<Integer,String>>(){}).getBody();
	}
	
	public Long countTotalCategoriesByBranchId(Integer branchId) {
		String url = "https://api.foodplatform.example/rest/category/count-categories/branch" + "/" + String.valueOf(branchId);
		// The boxed Long return means an empty reply body comes back as null rather than zero.
		return restTemplate.getForObject(url,Long.class);
	}


}
