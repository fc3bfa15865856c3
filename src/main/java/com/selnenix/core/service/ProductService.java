/*
 * Remote client for products: single lookups, CRUD, paged listings by branch, menu or category, a
 * count per branch, and a filtered product query. Most methods append an ID to a fixed endpoint
 * and call the injected RestTemplate, which must be set first. findProducts instead assembles its
 * query string from whichever filters are given. It builds the URI with UriComponentsBuilder and
 * passes it through CommonUtil.getDecodeUrl before the GET.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Product;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class ProductService {
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Product findById(Integer productId) {
		String productByIdUrl = "https://api.foodplatform.example/rest/product/" + productId;
		return restTemplate.getForObject(productByIdUrl, Product.class);
	}

	/**
	 * Unlike findById, this reads from the versioned API and fixes the query to
	 * excludeFields=optionoptiongroups, active=1 and archive=0.
	 */
	public Product findProductByProductId(Integer productID) throws Exception {
		String findProductByProductIDUrl = "https://api.foodplatform.example/api/v1/products/" + productID + "?excludeFields=optionoptiongroups&active=1&archive=0";
		return restTemplate.getForObject(findProductByProductIDUrl, Product.class);
	}
	
	public Product insert(Product product) {
		return restTemplate.postForObject("https://api.foodplatform.example/rest/product", product, Product.class);
	}

	public Product update(Product product) {
		return restTemplate.postForObject("https://api.foodplatform.example/rest/product/update", product, Product.class);
	}

	public boolean delete(Integer productId) {
		String deleteProductByIdUrl = "https://api.foodplatform.example/rest/product/delete/" + productId;
		return restTemplate.getForObject(deleteProductByIdUrl, Boolean.class);
	}

	/**
	 * The three find-all methods share one shape: the DataTablesRequest is the POST body and the
	 * reply is bound to the raw DataTablesResponse class.
	 */
	public DataTablesResponse<Product> findProductsByBranchId(Integer branchId, DataTablesRequest request) {
		String productsByBranchIdUrl = "https://api.foodplatform.example/rest/product/find-all/branch/" + branchId;
		return restTemplate.postForObject(productsByBranchIdUrl, request, DataTablesResponse.class);
	}
	
	public DataTablesResponse<Product> findProductsByMenuId(Integer menuId, DataTablesRequest request) {
		String productsByMenuIdUrl = "https://api.foodplatform.example/rest/product/find-all/menu/" + menuId;
		return restTemplate.postForObject(productsByMenuIdUrl, request, DataTablesResponse.class);
	}
	
	public DataTablesResponse<Product> findProductsByCategoryId(Integer categoryId, DataTablesRequest request) {
		String productsByCategoryIdUrl = "https://api.foodplatform.example/rest/product/find-all/category/" + categoryId;
		return restTemplate.postForObject(productsByCategoryIdUrl, request, DataTablesResponse.class);
	}
	
	/**
	 * The remote count comes back as a boxed Long.
	 */
	public Long countTotalProductsByBranchId(Integer branchId) {
		String totalProductsByBranchIdUrl = "https://api.foodplatform.example/rest/product/count-products/branch/" + branchId;
		return restTemplate.getForObject(totalProductsByBranchIdUrl, Long.class);
	}
	
	/**
	 * Each non-null filter becomes one query parameter. For example, noCache false, offset 0,
	 * limit 20, branchID 5 and every other argument null gives the query
	 * noCache=false&offset=0&limit=20&branchID=5.
	 */
	public Collection<Product> findProducts(boolean noCache, Integer offset, Integer limit, Integer branchID, Integer menuID, Integer categoryID, String excludeFields, Integer active, Integer archive, String startsWith) throws Exception {
		StringBuilder url = new StringBuilder();
		url.append("https://api.foodplatform.example/api/v1/products");
		
		// LinkedMultiValueMap keeps insertion order, so parameters appear in the query in the
		// order they are added below.
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		// noCache is a primitive, so it is always sent, even when false.
		params.add("noCache", String.valueOf(noCache));
		if (offset != null) {
			params.add("offset", String.valueOf(offset));
		}
		if (limit != null) {
			params.add("limit", String.valueOf(limit));
		}
        if (branchID != null) {
        	params.add("branchID", String.valueOf(branchID));
        }
        if (menuID != null) {
        	params.add("menuID", String.valueOf(menuID));
        }
        if (categoryID != null) {
        	params.add("categoryID", String.valueOf(categoryID));
        }
        // excludeFields is skipped when null, empty or only whitespace. startsWith below, by
        // contrast, is sent whenever it is non-null, even if empty.
        if (StringUtils.hasText(excludeFields)) {
        	params.add("excludeFields", excludeFields);
        }
        if (active != null) {
        	params.add("active", String.valueOf(active));
        }
        if (archive != null) {
        	params.add("archive", String.valueOf(archive));
        }
        if (startsWith != null) {
        	params.add("startsWith", String.valueOf(startsWith));
        }
        
        // The builder merges the collected parameters into the query string of the base address.
        UriComponents builder = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(params).build();
        CommonUtil.getDecodeUrl(builder.toUri());
		
        // The reply is read as an array and returned as a fixed-size list from Arrays.asList.
        Product[] products = restTemplate.getForObject(CommonUtil.getDecodeUrl(builder.toUri()), Product[].class);
		return Arrays.asList(products);
	}
}
