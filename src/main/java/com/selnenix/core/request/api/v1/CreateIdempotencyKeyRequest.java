/*
 * Wraps one IdempotencyKeyRequest as a nested field of the api.v1 request body; the field is null
 * until its setter runs.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.paymentgateway.request.IdempotencyKeyRequest;

public class CreateIdempotencyKeyRequest {
	private IdempotencyKeyRequest idempotencyKeyRequest;

	public IdempotencyKeyRequest getIdempotencyKeyRequest() {
		return idempotencyKeyRequest;
	}

	public void setIdempotencyKeyRequest(IdempotencyKeyRequest idempotencyKeyRequest) {
		this.idempotencyKeyRequest = idempotencyKeyRequest;
	}
}
