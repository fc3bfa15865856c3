/*
 * Remote client for reviews: lookup, insert, update, delete and a paged listing by branch, all
 * through the injected RestTemplate, which must be set first. IDs are appended to the endpoint
 * path.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.Review;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class ReviewService {
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Review findById(Integer reviewId) {
		String findByIdUrl = "https://api.foodplatform.example/rest/reviews/" + reviewId;
		return restTemplate.getForObject(findByIdUrl, Review.class);
	}

	public Review insert(Review review) {
		return restTemplate.postForObject("https://api.foodplatform.example/rest/reviews", review, Review.class);
	}

	/**
	 * Update is sent as a PUT and returns nothing, so unlike insert the caller gets no updated
	 * review back.
	 */
	public void update(Review review) {
		restTemplate.put("https://api.foodplatform.example/rest/reviews/update", review);
	}

	/**
	 * Delete is a GET on a delete path, and the Boolean reply is unboxed.
	 */
	public boolean delete(Integer reviewId) {
		String deleteByIdUrl = "https://api.foodplatform.example/rest/reviews/delete/" + reviewId;
		return restTemplate.getForObject(deleteByIdUrl, Boolean.class);
	}
	
	public DataTablesResponse<Review> findReviewsByBranchId(Integer branchId, DataTablesRequest request) {
		String reviewsByBranchIdUrl = "https://api.foodplatform.example/rest/reviews/find-all/branch/" + branchId;
		// exchange with an anonymous ParameterizedTypeReference subclass keeps the full generic
		// type, so the message converter can bind the rows as Review objects. getBody then returns
		// the parsed response.
		return restTemplate.exchange(reviewsByBranchIdUrl, HttpMethod.POST, new HttpEntity<DataTablesRequest>(request),
				new ParameterizedTypeReference<DataTablesResponse<Review>>() {}).getBody();
	}
}
