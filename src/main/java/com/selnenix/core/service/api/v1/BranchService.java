/*
 * Counts, looks up, lists, searches, creates, updates and deletes remote branches through the
 * RestTemplate given by setRestTemplate, which must be set first. Some methods build the URL with
 * UriComponentsBuilder from a parameter map and request a URI; others concatenate strings. Several
 * listing variants choose query parameters from a delivery-zone type, coordinates, cuisine or
 * name. Many of them append the same excludeFields list to trim the returned branch objects.
 */
package com.selnenix.core.service.api.v1;

import com.selnenix.core.model.Branch;
import com.selnenix.core.request.api.v1.CreateBranchRequest;
import com.selnenix.core.request.api.v1.UpdateBranchRequest;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class BranchService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Integer countBranches(Integer companyId) {
		StringBuilder url = new StringBuilder("https://api.shopsample.example/api/v1/branches/count");

		MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();

		// With a null companyId no parameter is added, and the bare count URL is requested.
		if (companyId != null) {
			queryParams.add("companyID", String.valueOf(companyId));
		}

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(queryParams)
				.build();

		// The reply is read as Integer, so an empty body yields null rather than zero.
		return restTemplate.getForObject(uriComponents.toUri(), Integer.class);
	}

	public Branch findBranchByID(boolean noCache, Integer branchId) throws Exception {
		String url = "https://api.shopsample.example/api/v1/branches" + "/" + branchId;

		MultiValueMap<String, String> queryParams = new LinkedMultiValueMap<String, String>();
		// noCache is sent as "true" or "false", e.g. branchId 12 gives
		// "/branches/12?noCache=true".
		queryParams.add("noCache", String.valueOf(noCache));

		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(url).queryParams(queryParams)
				.build();

		return restTemplate.getForObject(uriComponents.toUri(), Branch.class);

	}

	public Collection<Branch> findBranches(boolean noCache, MultiValueMap<String, String> queryParams) {
		// This adds to the caller's map, so the map is changed after the call. Reusing the same
		// map adds a second noCache value on the next request.
		queryParams.add("noCache", String.valueOf(noCache));
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl("https://api.shopsample.example/api/v1/branches")
				.queryParams(queryParams).build();

		return Arrays.asList(restTemplate.getForObject(uriComponents.toUri(), Branch[].class));

	}

	/**
	 * The caller's map is sent as given, with no noCache flag added.
	 */
	public Collection<Branch> searchBranches(MultiValueMap<String, String> queryParams) {
		UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl("https://api.shopsample.example/api/v1/branches/search")
				.queryParams(queryParams).build();

		return Arrays.asList(restTemplate.getForObject(uriComponents.toUri(), Branch[].class));

	}

	public Branch createBranch(Branch branch) {
		CreateBranchRequest createBranchRequest = new CreateBranchRequest();
		createBranchRequest.setBranch(branch);
		branch = restTemplate.postForObject("https://api.shopsample.example/api/v1/branches", createBranchRequest, Branch.class);
		return branch;
	}

	public void deleteBranchByID(Integer id) {
		String url = "https://api.shopsample.example/api/v1/branches" + "/" + id;
		restTemplate.delete(url);
	}

	public void updateBranch(Branch branch) {
		UpdateBranchRequest updateBranchRequest = new UpdateBranchRequest();
		updateBranchRequest.setBranch(branch);
		restTemplate.put("https://api.shopsample.example/api/v1/branches", updateBranchRequest, Branch.class);
	}

	public Collection<Branch> getBranchesWithDeliveryZoneType(String type, String zipcode, String zipcode2, String city,
			String area, int companyId, int limit, int offset) throws Exception {
		String url = "";
		// type must be non-null, since equals on null throws NullPointerException. For example,
		// type "ZIPCODE", zipcode "AB1", companyId 5, limit 10 and offset 20 give
		// "?zipcode=AB1&type=ZIPCODE&companyID=5&limit=10&offset=20".
		if (type.equals("CITYAREA")) {
			url = "https://api.shopsample.example/api/v1/branches" + "?city=" + city + "&area=" + area + "&type=CITYAREA"
					+ "&companyID=" + companyId + "&limit=" + limit + "&offset=" + offset;
		} else if (type.equals("ZIPCODE2")) {
			url = "https://api.shopsample.example/api/v1/branches" + "?zipcode2=" + zipcode2
					+ "&type=ZIPCODE2" + "&companyID=" + companyId + "&limit=" + limit + "&offset="
					+ offset;
		} else if (type.equals("ZIPCODE")) {
			url = "https://api.shopsample.example/api/v1/branches" + "?zipcode=" + zipcode
					+ "&type=ZIPCODE" + "&companyID=" + companyId + "&limit=" + limit + "&offset="
					+ offset;
		} else if (type.equals("CITYPOLYGON") || type.equals("POLYGON") || type.equals("RADIUS_KILOMETRES")
				|| type.equals("RADIUS_MILES")) {
			// The geometric types send neither their type nor coordinates here, only company and
			// paging. Only this branch also adds excludeFields.
			url = "https://api.shopsample.example/api/v1/branches" + "?companyID=" + companyId
					+ "&limit=" + limit + "&offset=" + offset;
			url += "&excludeFields=taxes,promoCodeDiscountRules,reviews,branchIntegrations,paymentMethods,dayOpeningTimes,dateOpeningTimes,spreedly,paypal,stripe,braintree";

		} else {
			// Any other type, including an unknown one, falls back to company and paging alone,
			// without excludeFields.
			url = "https://api.shopsample.example/api/v1/branches" + "?companyID=" + companyId
					+ "&limit=" + limit + "&offset=" + offset;
		}

		return Arrays.asList(restTemplate.getForObject(url, Branch[].class));

	}

	/**
	 * Uses the same type selection as the paged overload, but without limit and offset.
	 * excludeFields is appended for every type, so the geometric and fallback branches produce the
	 * same URL.
	 */
	public Collection<Branch> getBranchesWithDeliveryZoneType(String type, String zipcode, String zipcode2, String city,
			String area, int companyId) throws Exception {
		String url = "";
		if (type.equals("CITYAREA")) {
			url = "https://api.shopsample.example/api/v1/branches" + "?city=" + city + "&area=" + area + "&type=CITYAREA"
					+ "&companyID=" + companyId;
		} else if (type.equals("ZIPCODE2")) {
			url = "https://api.shopsample.example/api/v1/branches" + "?zipcode2=" + zipcode2
					+ "&type=ZIPCODE2" + "&companyID=" + companyId;
		} else if (type.equals("ZIPCODE")) {
			url = "https://api.shopsample.example/api/v1/branches" + "?zipcode=" + zipcode
					+ "&type=ZIPCODE" + "&companyID=" + companyId;
		} else if (type.equals("CITYPOLYGON") || type.equals("POLYGON") || type.equals("RADIUS_KILOMETRES")
				|| type.equals("RADIUS_MILES")) {
			url = "https://api.shopsample.example/api/v1/branches" + "?companyID=" + companyId;
		} else {
			url = "https://api.shopsample.example/api/v1/branches" + "?companyID=" + companyId;
		}
		url += "&excludeFields=taxes,promoCodeDiscountRules,reviews,branchIntegrations,paymentMethods,dayOpeningTimes,dateOpeningTimes,spreedly,paypal,stripe,braintree";
		return Arrays.asList(restTemplate.getForObject(url, Branch[].class));

	}

	public Collection<Branch> getBranchesWithGeoLocation(String type, double latitude, double longitude, int companyId)
			throws Exception {

		String url = "";
		// Only the geometric types send coordinates and the type itself; any other type lists all
		// branches of the company. Doubles are written with Double.toString, so 51.5 becomes
		// "51.5" but 0.0001 becomes "1.0E-4".
		if (type.equals("CITYPOLYGON") || type.equals("POLYGON") || type.equals("RADIUS_KILOMETRES")
				|| type.equals("RADIUS_MILES")) {
			url = "https://api.shopsample.example/api/v1/branches" + "?latitude=" + latitude + "&longitude=" + longitude
					+ "&type=" + type + "&companyID=" + companyId;
		} else {
			url = "https://api.shopsample.example/api/v1/branches" + "?companyID=" + companyId;
		}
		url += "&excludeFields=taxes,promoCodeDiscountRules,reviews,branchIntegrations,paymentMethods,dayOpeningTimes,dateOpeningTimes,spreedly,paypal,stripe,braintree";
		return Arrays.asList(restTemplate.getForObject(url, Branch[].class));

	}

	public Collection<Branch> getBranchesWithCuisines(Integer companyId, String cuisineType, String city, String area)
			throws Exception {

		// The type is fixed to CITYAREA here, and the cuisine goes in the lower-case cuisinetype
		// parameter.
		String url = "https://api.shopsample.example/api/v1/branches" + "?city=" + city + "&area=" + area + "&type=CITYAREA"
				+ "&companyID=" + companyId + "&cuisinetype=" + cuisineType;
		url += "&excludeFields=taxes,promoCodeDiscountRules,reviews,branchIntegrations,paymentMethods,dayOpeningTimes,dateOpeningTimes,spreedly,paypal,stripe,braintree";
		return Arrays.asList(restTemplate.getForObject(url, Branch[].class));

	}

	public Collection<Branch> getBranchesWithName(Integer companyId, String name) throws Exception {

		// {name} is a URI template variable that RestTemplate fills from the name argument and
		// encodes as a query value. A name such as "Fish & Chips" therefore stays one parameter.
		String url = "https://api.shopsample.example/api/v1/branches" + "?companyID=" + companyId + "&name={name}";
		url += "&excludeFields=taxes,promoCodeDiscountRules,reviews,branchIntegrations,paymentMethods,dayOpeningTimes,dateOpeningTimes,spreedly,paypal,stripe,braintree";
		return Arrays.asList(restTemplate.getForObject(url, Branch[].class, name));

	}
	
	public Collection<Branch> findBranchesByCompanyId(Integer companyId) throws Exception {
		// This path lies outside the api/v1 tree used by the other methods.
		String url = "https://api.shopsample.example/rest/branch"
				+ "/company"  + "/" + companyId;
		return Arrays.asList(restTemplate.getForObject(url, Branch[].class));

	}

}
