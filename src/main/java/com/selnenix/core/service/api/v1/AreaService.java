/*
 * Fetches the areas of a city, optionally narrowed to a company, as GET requests through a
 * RestTemplate that setRestTemplate must set first.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Area;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

public class AreaService {
	
	
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	public Collection<Area> getAreasFromCity(int cityId) throws Exception {
		String url = "https://api.shopsample.example/api/v1/areas" + "?cityID=" + cityId;
		return Arrays.asList(restTemplate.getForObject(url, Area[].class));
		
	}
	
	/**
	 * The ids are primitive ints, so both always appear in the query, e.g.
	 * "?companyID=2&cityID=9".
	 */
	public Collection<Area> getAreasFromCompanyAndCity(int companyId, int cityID) throws Exception {
		String url = "https://api.shopsample.example/api/v1/areas" + "?companyID=" + companyId
				+ "&cityID=" + cityID;
		return Arrays.asList(restTemplate.getForObject(url, Area[].class));
	}
}
