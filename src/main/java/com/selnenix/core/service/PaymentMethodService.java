/*
 * Remote CRUD client for payment methods, plus a paged lookup by branch and order type. IDs and
 * path values are appended to the endpoint address, and the injected RestTemplate, which must be
 * set first, performs each call and binds the reply. Lookups and deletes are GET requests. Insert,
 * update and the paged lookup are POST requests with the object or the DataTablesRequest as the
 * body.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import org.springframework.web.client.RestTemplate;

public class PaymentMethodService {
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	public PaymentMethod findById(Integer paymentMethodId) {
		String paymentMethodByIdUrl = "https://api.foodplatform.example/rest/paymentmethod/" + paymentMethodId;
		return restTemplate.getForObject(paymentMethodByIdUrl, PaymentMethod.class);
	}
	
	public PaymentMethod insert(PaymentMethod paymentMethod) {
		return restTemplate.postForObject("https://api.foodplatform.example/rest/paymentmethod", paymentMethod, PaymentMethod.class);
	}

	public PaymentMethod update(PaymentMethod paymentMethod) {
		return restTemplate.postForObject("https://api.foodplatform.example/rest/paymentmethod/update", paymentMethod, PaymentMethod.class);
	}

	/**
	 * Delete goes out as a GET on a delete path and returns the server's Boolean, unboxed into the
	 * primitive.
	 */
	public boolean delete(Integer paymentMethodId) {
		String paymentMethodByIdUrl = "https://api.foodplatform.example/rest/paymentmethod/delete/" + paymentMethodId;
		return restTemplate.getForObject(paymentMethodByIdUrl, Boolean.class);
	}
	
	/**
	 * The branch ID and order type become path segments, and the reply is bound to the raw
	 * DataTablesResponse class.
	 */
	public DataTablesResponse<PaymentMethod> findPaymentMedhodsByBranchIdAndOrderType(Integer branchId, String orderType, DataTablesRequest request) {
		String paymentMedhodsByBranchIdAndOrderTypeUrl = "https://api.foodplatform.example/rest/paymentmethod/branch/" + branchId + "/ordertype/" + orderType;
		return restTemplate.postForObject(paymentMedhodsByBranchIdAndOrderTypeUrl, request, DataTablesResponse.class);
	}
}
