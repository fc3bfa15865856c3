/*
 * Wraps the customer endpoints of the order backend in one-call methods on a shared RestTemplate,
 * which must be set through setRestTemplate first. Lookups by id use GET with the id in the path.
 * Creates, updates and the email lookup POST a body and receive the backend's Customer back. The
 * DataTables methods pass paging requests through and return the backend's DataTablesResponse
 * unchanged.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.FindByEmailDTO;
import com.selnenix.core.model.Customer;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.request.FilterCustomersDataTablesRequest;
import com.selnenix.core.response.json.DataTablesResponse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

public class CustomerService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public Customer findById(Integer id) throws Exception {

		final String url = "https://api.orders-backend.example/rest/customer/" + id;

		return this.restTemplate.getForObject(url, Customer.class);
	}

	/**
	 * Sends the email and company id together inside a FindByEmailDTO POST body, so the email
	 * never appears in the URL.
	 */
	public Customer findByEmail(String email, Integer companyId) {

		FindByEmailDTO findByEmail = new FindByEmailDTO();
		findByEmail.setEmail(email);
		findByEmail.setCompanyId(companyId);

		final String url = "https://api.orders-backend.example/rest/customer/email-company";
		return this.restTemplate.postForObject(url, findByEmail, Customer.class);

	}

	/**
	 * The create and update methods all post the same Customer body and differ only in endpoint.
	 * The caller picks the plain or encrypted-password variant, since no password handling happens
	 * in this class.
	 */
	public Customer create(Customer customer) throws Exception {
		final String url = "https://api.orders-backend.example/rest/customer";
		return this.restTemplate.postForObject(url, customer, Customer.class);
	}

	public Customer createWithEncryptedPassword(Customer customer) throws Exception {
		final String url = "https://api.orders-backend.example/rest/customer/encrypted-password";
		return this.restTemplate.postForObject(url, customer, Customer.class);
	}

	public Customer update(Customer customer) throws Exception {
		final String url = "https://api.orders-backend.example/rest/customer/update";
		return this.restTemplate.postForObject(url, customer, Customer.class);
	}

	public Customer updateCustomerPassword(Customer customer) throws Exception {
		final String url = "https://api.orders-backend.example/rest/customer/update-password";
		return this.restTemplate.postForObject(url, customer, Customer.class);
	}

	public Customer updateCustomerEnryptedPassword(Customer customer) throws Exception {
		final String url = "https://api.orders-backend.example/rest/customer/update-encrypted-password";
		return this.restTemplate.postForObject(url, customer, Customer.class);

	}

	public DataTablesResponse<Customer> findAll(DataTablesRequest dataTablesRequest) {

		final String url = "https://api.orders-backend.example/rest/customer/find-all";
		DataTablesResponse<Customer> dataTablesResponseJson = this.restTemplate.postForObject(url, dataTablesRequest,
				DataTablesResponse.class);

		return dataTablesResponseJson;

	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the response array, so callers cannot add or
	 * remove entries. A null response body makes it throw NullPointerException; the unsubscribed
	 * variant behaves the same way.
	 */
	public List<Customer> findAllEmailSubscribedCustomerByBranchId(Integer branchId) {

		final String url = "https://api.orders-backend.example/rest/customer/get-email-subscribed/branch/" + branchId;

		Customer[] customerArray = this.restTemplate.getForObject(url, Customer[].class);

		return Arrays.asList(customerArray);
	}

	public List<Customer> findAllEmailUnSubscribedCustomerByBranchId(Integer branchId) {

		final String url = "https://api.orders-backend.example/rest/customer/get-email-unsubscribed/branch/" + branchId;

		Customer[] customerArray = this.restTemplate.getForObject(url, Customer[].class);

		return Arrays.asList(customerArray);
	}

	public DataTablesResponse<Customer> findCustomersByCompanyId(Integer companyId,
			DataTablesRequest dataTablesRequest) {
		final String url = "https://api.orders-backend.example/rest/customer/company/" + companyId;

		DataTablesResponse<Customer> dataTablesResponseJson = this.restTemplate.postForObject(url, dataTablesRequest,
				DataTablesResponse.class);

		return dataTablesResponseJson;
	}

	/**
	 * Combines the DataTables request and the free-form filter map into one
	 * FilterCustomersDataTablesRequest body. The companyId argument fills the path segment that
	 * follows /filter/branch/.
	 */
	public DataTablesResponse<Customer> filterCustomers(Integer companyId, DataTablesRequest dataTablesRequest,
			Map<String, String> filterparamsMap) {

		final String url = "https://api.orders-backend.example/rest/customer/filter/branch/" + companyId;

		FilterCustomersDataTablesRequest filterCustomersDataTablesRequest = new FilterCustomersDataTablesRequest();
		filterCustomersDataTablesRequest.setDataTablesRequest(dataTablesRequest);
		filterCustomersDataTablesRequest.setFilterMap(filterparamsMap);

		DataTablesResponse<Customer> dataTablesResponseJson = this.restTemplate.postForObject(url,
				filterCustomersDataTablesRequest, DataTablesResponse.class);

		return dataTablesResponseJson;
	}
}
