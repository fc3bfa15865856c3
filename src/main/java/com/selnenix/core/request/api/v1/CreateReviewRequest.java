/*
 * Holds one Review, stored and returned as given, with no checks.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Review;

public class CreateReviewRequest {
	private Review review;

	public Review getReview() {
		return review;
	}

	public void setReview(Review review) {
		this.review = review;
	}
}
