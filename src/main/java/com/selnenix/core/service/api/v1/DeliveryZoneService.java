/*
 * Client for the delivery zone endpoints: lookup by ID, filtered search, create, update and
 * delete. Every call goes through the injected RestTemplate, which must be set first. Search
 * builds a query from optional filters and passes the built URI through CommonUtil.getDecodeUrl
 * before sending it. Update uses exchange with PUT so that the server's copy of the zone comes
 * back.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.request.api.v1.CreateDeliveryZoneRequest;
import com.selnenix.core.request.api.v1.UpdateDeliveryZoneRequest;
import com.selnenix.core.util.CommonUtil;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class DeliveryZoneService {
	
	private static final String APIURL = "https://api.shop.example/api/v1";
	
	/**
	 * Null until setRestTemplate is called; every method dereferences it.
	 */
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate){
		this.restTemplate = restTemplate;
	}
	
	public DeliveryZone findDeliveryZoneByID(Integer deliveryzoneID) {
		String url = APIURL + "/deliveryzones/" + deliveryzoneID;
		return restTemplate.getForObject(url, DeliveryZone.class);
	}
	
	/**
	 * Every filter is optional. Integer filters are added when non-null, and String filters only
	 * when hasText holds, so "" and "  " are dropped. For example, offset 0, limit 20 and zipcode
	 * "1010" give ?offset=0&limit=20&zipcode=1010, in the order the parameters were added, because
	 * LinkedMultiValueMap keeps insertion order.
	 */
	public Collection<DeliveryZone> findDeliveryZones(Integer offset, Integer limit, String type, Integer branchID, String zipcode, String latitude, String longitude, 
			String city, String cityName1, String cityName2, String cityName3, String area, String areaName1, String areaName2, String areaName3, String zipcode2) throws Exception {
		String url = APIURL + "/deliveryzones";
		DeliveryZone[] deliveryzones = null;
		MultiValueMap<String, String> urlParams = new LinkedMultiValueMap<>();
		if (offset != null) urlParams.add("offset", String.valueOf(offset));
		if (limit != null) urlParams.add("limit", String.valueOf(limit));
		if (StringUtils.hasText(type)) urlParams.add("type", type);
		if (branchID != null) urlParams.add("branchID", String.valueOf(branchID));
		if (StringUtils.hasText(zipcode)) urlParams.add("zipcode", zipcode);
		if (StringUtils.hasText(latitude)) urlParams.add("latitude", latitude);
		if (StringUtils.hasText(longitude)) urlParams.add("longitude", longitude);
		if (StringUtils.hasText(city)) urlParams.add("city", city);
		if (StringUtils.hasText(cityName1)) urlParams.add("cityName1", cityName1);
		if (StringUtils.hasText(cityName2)) urlParams.add("cityName2", cityName2);
		if (StringUtils.hasText(cityName3)) urlParams.add("cityName3", cityName3);
		if (StringUtils.hasText(area)) urlParams.add("area", area);
		if (StringUtils.hasText(areaName1)) urlParams.add("areaName1", areaName1);
		if (StringUtils.hasText(areaName2)) urlParams.add("areaName2", areaName2);
		if (StringUtils.hasText(areaName3)) urlParams.add("areaName3", areaName3);
		if (StringUtils.hasText(zipcode2)) urlParams.add("zipcode2", zipcode2);
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build();
		// The encoded URI goes through CommonUtil.getDecodeUrl, and its result, not the URI
		// itself, is what gets requested.
		deliveryzones = restTemplate.getForObject(CommonUtil.getDecodeUrl(uriComponents.toUri()), DeliveryZone[].class);
		// A response without a body leaves the array null, and Arrays.asList then throws
		// NullPointerException.
		return Arrays.asList(deliveryzones);
	}
	
	public DeliveryZone createDeliveryZone(DeliveryZone deliveryzone) {
		String url = APIURL + "/deliveryzones";
		CreateDeliveryZoneRequest request = new CreateDeliveryZoneRequest();
		request.setDeliveryZone(deliveryzone);
		return restTemplate.postForObject(url, request, DeliveryZone.class);
	}

	public DeliveryZone updateDeliveryZone(DeliveryZone deliveryzone){
		// The path carries no ID, so the zone being updated is identified only by the body.
		String url = APIURL + "/deliveryzones";
		UpdateDeliveryZoneRequest request = new UpdateDeliveryZoneRequest();
		request.setDeliveryZone(deliveryzone);
		HttpEntity<UpdateDeliveryZoneRequest> httpentity = new HttpEntity<UpdateDeliveryZoneRequest>(request);
		return restTemplate.exchange(url, HttpMethod.PUT, httpentity, DeliveryZone.class).getBody();
	}
	
	public void deleteDeliveryZoneByID(Integer deliveryzoneID) {
		String url = APIURL + "/deliveryzones/" + deliveryzoneID;
		// Returns nothing, because RestTemplate.delete yields no response body.
		restTemplate.delete(url);
	}
}
