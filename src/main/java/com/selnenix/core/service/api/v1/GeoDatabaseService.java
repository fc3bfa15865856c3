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

/**
 * Read-only lookups; list methods pass the caller's query map through unchanged.
 */
public class GeoDatabaseService {
	
	private static final String APIURL = "https://api.shop.example/api/v1";
	
	private RestTemplate restTemplate;
	
	public void setRestTemplate(RestTemplate restTemplate){
		this.restTemplate = restTemplate;
	}

	public Country findCountryByID(Integer countryID) {
		String url = APIURL + "/countries/" + countryID;
		Country country = restTemplate.getForObject(url, Country.class);
		return country;
	}

	/**
	 * urlParams is added as given, so the caller owns both the parameter names and their encoding.
	 */
	public Collection<Country> findCountries(MultiValueMap<String, String> urlParams) {
		String url = APIURL + "/countries";
		Country[] countries = null;
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build();
		// A null body makes Arrays.asList throw, here and in the other list methods.
		countries = restTemplate.getForObject(uriComponents.toUri(), Country[].class);
		return Arrays.asList(countries);
	}

	public City findCityByID(Integer cityID) {
		String url = APIURL + "/cities/" + cityID;
		City city = restTemplate.getForObject(url, City.class);
		return city;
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
		Area area = restTemplate.getForObject(url, Area.class);
		return area;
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
		ZipCode zipCode = restTemplate.getForObject(url, ZipCode.class);
		return zipCode;
	}

	public Collection<ZipCode> findZipCodes(MultiValueMap<String, String> urlParams) {
		String url = APIURL + "/zipcodes";
		ZipCode[] zipCodes = null;
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build();
		zipCodes = restTemplate.getForObject(uriComponents.toUri(), ZipCode[].class);
		return Arrays.asList(zipCodes);
	}

	public ZipCode2 findZipCode2ByID(Integer zipCode2ID) {
		String url = APIURL + "/zipcodes2/" + zipCode2ID;
		ZipCode2 zipCode2 = restTemplate.getForObject(url, ZipCode2.class);
		return zipCode2;
	}

	/**
	 * This endpoint returns bare strings, not ZipCode2 objects, unlike findZipCode2ByID.
	 */
	public List<String> findZipCodes2(MultiValueMap<String, String> urlParams) {
		String url = APIURL + "/zipcodes2";
		String[] zipCode2s = null;
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(urlParams).build();
		zipCode2s = restTemplate.getForObject(uriComponents.toUri(), String[].class);
		return Arrays.asList(zipCode2s);
	}
}
