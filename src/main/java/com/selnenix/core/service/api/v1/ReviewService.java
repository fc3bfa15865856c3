/*
 * Counts, averages, reads, creates, updates and deletes reviews through a remote HTTP API, with a
 * RestTemplate that the setter must supply first. The query methods build their URI with
 * UriComponentsBuilder and pass it straight to the RestTemplate, with no CommonUtil.getDecodeUrl
 * step. Methods that take an ID append it to the path. The insert method posts a request the
 * caller has already built and returns the created Review. Update and delete return nothing.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Review;
import com.selnenix.core.request.api.v1.CreateReviewRequest;
import com.selnenix.core.request.api.v1.UpdateReviewRequest;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class ReviewService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Integer countReviews(Integer branchID) throws Exception {
		StringBuilder uriBuilder = new StringBuilder("https://api.shopdesk.example/api/v1/reviews/count");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();

		// With branchID null, the request carries no query string at all.
		if (branchID != null)
			parameters.add("branchID", String.valueOf(branchID));

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(uriBuilder.toString()).queryParams(parameters)
				.build();

		return restTemplate.getForObject(uriComponents.toUri(), Integer.class);

	}

	public double calculateAverageScore(Integer branchID) throws Exception {
		StringBuilder uriBuilder = new StringBuilder("https://api.shopdesk.example/api/v1/reviews/averagescore");
		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();

		if (branchID != null)
			parameters.add("branchID", String.valueOf(branchID));
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(uriBuilder.toString()).queryParams(parameters)
				.build();

		// The Double reply is unboxed to the primitive return type, so the body must hold a
		// number; an empty body would end in a NullPointerException.
		return restTemplate.getForObject(uriComponents.toUri(), double.class);
	}

	public Review findReviewByID(Integer id) {
		String url = "https://api.shopdesk.example/api/v1/reviews/" + id;
		return restTemplate.getForObject(url, Review.class);
	}

	public Collection<Review> findReviews(Integer offset, Integer limit, Integer companyID, Integer branchID)
			throws Exception {
		StringBuilder uriBuilder = new StringBuilder("https://api.shopdesk.example/api/v1/reviews");
		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();

		// Offset and limit are always sent, and String.valueOf turns a null Integer into the text
		// null. For example, offset 20, limit 10 and companyID 4 give the query
		// ?offset=20&limit=10&companyID=4.
		parameters.add("offset", String.valueOf(offset));
		parameters.add("limit", String.valueOf(limit));

		if (companyID != null)
			parameters.add("companyID", String.valueOf(companyID));
		if (branchID != null)
			parameters.add("branchID", String.valueOf(branchID));

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(uriBuilder.toString()).queryParams(parameters)
				.build();
		Review[] reviews = restTemplate.getForObject(uriComponents.toUri(), Review[].class);
		return Arrays.asList(reviews);
	}

	public Review insert(CreateReviewRequest createReviewRequest) throws Exception {
		return restTemplate.postForObject("https://api.shopdesk.example/api/v1/reviews", createReviewRequest, Review.class);

	}

	public void delete(Integer id) {
		String url = "https://api.shopdesk.example/api/v1/reviews/" + id;
		// The ID is placed in the path as given, the same way findReviewByID builds its URL.
		restTemplate.delete(url);
	}

	public void update(Review review) {
		UpdateReviewRequest updateReviewRequest = new UpdateReviewRequest();
		updateReviewRequest.setReview(review);
		// RestTemplate.put returns nothing, so the caller gets no updated review back.
		restTemplate.put("https://api.shopdesk.example/api/v1/reviews", updateReviewRequest, Review.class);
	}
}
