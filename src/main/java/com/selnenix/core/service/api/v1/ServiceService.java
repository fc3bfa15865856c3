/*
 * Finds, creates, updates and deletes Service records through a remote HTTP API, using a
 * RestTemplate that the setter must supply before any call. Single-record reads and deletes put
 * the ID in the path. The list read sends each non-null argument as a query parameter and passes
 * the URI through CommonUtil.getDecodeUrl. Creation and update wrap the Service in a request type
 * and return the Service parsed from the reply.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Service;
import com.selnenix.core.request.api.v1.CreateServiceRequest;
import com.selnenix.core.request.api.v1.UpdateServiceRequest;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class ServiceService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Service findServiceByID(Integer id) {

		String url = "https://api.shopdesk.example/api/v1/services/" + id;
		return restTemplate.getForObject(url, Service.class);

	}

	public Collection<Service> findServices(Integer offset, Integer limit, Integer branchID, String orderType,
			String timeZone) throws Exception {
		StringBuilder uriBuilder = new StringBuilder("https://api.shopdesk.example/api/v1/services");

		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();

		// Every filter is optional and appears in the order added; with only offset 0 and limit 25
		// given, the query is ?offset=0&limit=25.
		if (offset != null)
			parameters.add("offset", String.valueOf(offset));
		if (limit != null)
			parameters.add("limit", String.valueOf(limit));
		if (branchID != null)
			parameters.add("branchID", String.valueOf(branchID));
		if (orderType != null)
			parameters.add("orderType", orderType);
		if (timeZone != null)
			parameters.add("timeZone", timeZone);

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(uriBuilder.toString()).queryParams(parameters)
				.build();
		Service[] services = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), Service[].class);

		// The list is a fixed-size view of the reply array; an empty JSON array yields an empty
		// list.
		return Arrays.asList(services);

	}

	public Service createService(Service service) {
		CreateServiceRequest createServiceRequest = new CreateServiceRequest();
		createServiceRequest.setService(service);
		Service createdService = restTemplate.postForObject("https://api.shopdesk.example/api/v1/services",
				createServiceRequest, Service.class);
		return createdService;
	}

	public Service updateService(Service service) {
		UpdateServiceRequest updateServiceRequest = new UpdateServiceRequest();
		updateServiceRequest.setService(service);
		HttpEntity<UpdateServiceRequest> httpEntity = new HttpEntity<UpdateServiceRequest>(
				updateServiceRequest);
		// The method uses exchange with PUT rather than RestTemplate.put, because put returns void
		// and this method needs the updated Service from the response body.
		ResponseEntity<Service> response = restTemplate.exchange("https://api.shopdesk.example/api/v1/services",
				HttpMethod.PUT, httpEntity, Service.class);
		return response.getBody();
	}

	public void deleteServiceByID(Integer id) {
		String url = "https://api.shopdesk.example/api/v1/services/" + id;
		restTemplate.delete(url);
	}
}
