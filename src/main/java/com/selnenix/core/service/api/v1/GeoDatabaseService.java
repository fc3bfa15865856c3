/*
 * Read-only lookups for countries, cities, areas, zip codes and second-level zip codes through the
 * injected RestTemplate, which must be set first. Each kind has a GET by ID, whose ID is
 * concatenated into the path, and a list GET. The list GET copies the caller's query map into the
 * URL unchanged and wraps the returned array in a fixed-size list.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Area;
import com.selnenix.core.model.City;
import com.selnenix.core.model.Country;
import com.selnenix.core.model.ZipCode;
import com.selnenix.core.model.ZipCode2;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class GeoDatabaseService {
	
	private static final String APIURL = "https://api.shop.example/api/v1";
	
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate){
		this.restTemplate = restTemplate;
	}

	public Country findCountryByID(Integer countryID) {
		String url = APIURL + "/countries/" + countryID;
		return restTemplate.getForObject(url, Country.class);
	}

	/**
	 * The caller's map is applied as is, with no keys or values checked here; build() then toUri()
	 * encodes the values.
	 */
	public Collection<Country> findCountries(MultiValueMap<String, String> urlParams) {
		String url = APIURL + "/countries";
		Country[] countries = null;
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build();
		countries = restTemplate.getForObject(uriComponents.toUri(), Country[].class);
		// A response with no body makes Arrays.asList throw NullPointerException; the same holds
		// for each list method below.
		return Arrays.asList(countries);
	}

	public City findCityByID(Integer cityID) {
		String url = APIURL + "/cities/" + cityID;
		return restTemplate.getForObject(url, City.class);
	}

	public Collection<City> findCities(MultiValueMap<String, String> urlParams) {
		String url = APIURL + "/cities";
		City[] cities = null;
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build();
		cities = restTemplate.getForObject(uriComponents.toUri(), City[].class);
		return Arrays.asList(cities);
	}

	public Area findAreaByID(Integer areaID) {
		String url = APIURL + "/areas/" + areaID;
		return restTemplate.getForObject(url, Area.class);
	}

	public Collection<Area> findAreas(MultiValueMap<String, String> urlParams) {
		String url = APIURL + "/areas";
		Area[] areas = null;
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build();
		areas = restTemplate.getForObject(uriComponents.toUri(), Area[].class);
		return Arrays.asList(areas);
	}

	public ZipCode findZipCodeByID(Integer zipCodeID) {
		String url = APIURL + "/zipcodes/" + zipCodeID;
		return restTemplate.getForObject(url, ZipCode.class);
	}

	public Collection<ZipCode> findZipCodes(MultiValueMap<String, String> urlParams) {
		String url = APIURL + "/zipcodes";
		ZipCode[] zipCodes = null;
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build();
		zipCodes = restTemplate.getForObject(uriComponents.toUri(), ZipCode[].class);
		return Arrays.asList(zipCodes);
	}

	public ZipCode2 findZipCode2ByID(Integer zipCode2ID) {
		// The path segment here is zipcodes2, while the single-record lookup maps to ZipCode2.
		String url = APIURL + "/zipcodes2/" + zipCode2ID;
		return restTemplate.getForObject(url, ZipCode2.class);
	}

	/**
	 * Unlike the other list methods, this one reads the response as plain strings, not as ZipCode2
	 * objects.
	 */
	public List<String> findZipCodes2(MultiValueMap<String, String> urlParams) {
		String url = APIURL + "/zipcodes2";
		String[] zipCode2s = null;
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build();
		zipCode2s = restTemplate.getForObject(uriComponents.toUri(), String[].class);
		return Arrays.asList(zipCode2s);
	}
}
