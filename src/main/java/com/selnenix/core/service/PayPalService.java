/*
 * Talks to the payment gateway's remote endpoints to verify payments, fetch a client token for a
 * branch and submit checkout charges. verifyPayPalPayment, getClientTokenWithBranchID and
 * createTransaction2 go through the injected RestTemplate, which must be set first.
 * createTransaction instead builds its own Apache HTTP client for each call. It wraps the charge
 * in NewPayPalChargeRequest, serializes it with Gson and parses the reply into a map.
 */
package com.selnenix.core.service;

import com.selnenix.core.model.TokenPaypal;
import com.selnenix.core.paymentgateway.request.paypal.NewPayPalChargeRequest;
import com.selnenix.core.paymentgateway.request.paypal.PayPalChargeRequest;
import com.selnenix.core.request.CreatePayPalPaymentRequest;
import com.selnenix.core.response.PayPalPaymentResponse;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.web.client.RestTemplate;

public class PayPalService {
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	public PayPalPaymentResponse verifyPayPalPayment(CreatePayPalPaymentRequest request) throws Exception {
		
		return restTemplate.postForObject("https://api.foodplatform.example/api/v1/paypal", request, PayPalPaymentResponse.class);
	}

	/**
	 * The three IDs are concatenated straight into the query string. String.valueOf turns a null
	 * name into the text null before it fills the template variable.
	 */
	public TokenPaypal getClientTokenWithBranchID(Integer branchID, Integer paymentMethodID, Integer customerID, String firstName, String lastName) throws Exception {
		// names are passed as URI variables so that they get encoded
		String paypalApiUrlWithBranchIDApiUrl = "https://api.foodplatform.example/api/v1/paypal/" + branchID + "/client-token?paymentMethodID=" + paymentMethodID +"&customerID="+ customerID + "&firstName={firstName}&lastName={lastName}";
		TokenPaypal tokenPayPal  =  restTemplate.getForObject(paypalApiUrlWithBranchIDApiUrl, TokenPaypal.class, String.valueOf(firstName), String.valueOf(lastName));
		return tokenPayPal;
	}	
	
	/**
	 * Posts the unwrapped request and returns the raw response body as a string, without parsing
	 * it.
	 */
	public String createTransaction2(PayPalChargeRequest request) throws Exception {
		String json = new Gson().toJson(request);
		System.out.println("//////////////////////////");
		System.out.println(json);
		return restTemplate.postForObject("https://api.foodplatform.example/api/v1/paypal/checkout", request, String.class);
	}
	
	/**
	 * Differs from createTransaction2 in two ways: it sends the request wrapped in
	 * NewPayPalChargeRequest, and it returns the parsed JSON reply instead of text.
	 */
	public Map<String, Object> createTransaction(PayPalChargeRequest request) throws Exception {
		NewPayPalChargeRequest newPayPalChargeRequest = new NewPayPalChargeRequest();
		newPayPalChargeRequest.setPayPalChargeRequest(request);
		String json = new Gson().toJson(newPayPalChargeRequest);
		// A fresh client is created for each call, and the finally block closes it whether the
		// request succeeds or throws.
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		try {
			HttpPost httpPost = new HttpPost("https://api.foodplatform.example/api/v1/paypal/checkout");
			httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
			StringEntity entity = new StringEntity(json, "UTF-8");
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// readLine drops line terminators, so a multi-line reply is joined into one line
			// before parsing. Try-with-resources closes the reader and with it the response
			// stream.
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"))) {
				StringBuffer result = new StringBuffer();
				String line = "";
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
				System.out.println(result);
				// Gson maps a JSON object into a raw Map, turning numbers into Double and nested
				// objects into maps, so callers must cast values to match.
				Map<String, Object> resultMap = new Gson().fromJson(String.valueOf(result), Map.class);
				Boolean success = (Boolean) resultMap.get("success");
				return resultMap;
			}
		} finally {
			httpClient.close();
		}
	}
}
