/*
 * Acts as a thin HTTP client for the order backend. Each public method builds a fixed backend URL,
 * adds path segments, query parameters or a request body from its arguments, and makes one
 * RestTemplate call whose response body is converted into the return type. No state is kept
 * between calls apart from the shared RestTemplate, which must be injected through setRestTemplate
 * before any other method runs. Array responses are wrapped with Arrays.asList, so callers get
 * fixed-size lists backed by the returned array. Of all the methods, only createCustomerOrder
 * changes its argument before sending it.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.GetOrderDetailsHtmlDTO;
import com.selnenix.core.dto.GetOrderItemDetailsHtmlDTO;
import com.selnenix.core.dto.GetShoppingCartMenuHtmlDTO;
import com.selnenix.core.dto.SendOrderDTO;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.ShoppingCart;
import com.selnenix.core.request.DataTablesRequest;
import com.selnenix.core.response.OrdersBarChartResponse;
import com.selnenix.core.response.json.DataTablesResponse;
import com.selnenix.core.util.CommonUtil;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class CustomerOrderService {

	/**
	 * Shared by every method; it stays null until setRestTemplate is called, so any call made
	 * before that throws NullPointerException.
	 */
	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * Uses the same v1 resource path as findCustomerOrderByID but with no query parameters; the id
	 * is appended as given, so a null id produces the path segment "null".
	 */
	public CustomerOrder findById(Integer id) throws Exception {

		final String url = "https://api.orders-backend.example/api/v1/customerorders/" + id;

		CustomerOrder customerOrder = this.restTemplate.getForObject(url, CustomerOrder.class);

		return customerOrder;
	}

	public CustomerOrder findByTransId(String transId) throws Exception {

		final String url = "https://api.orders-backend.example/rest/customer-order/transid/" + transId;

		return this.restTemplate.getForObject(url, CustomerOrder.class);

	}

	/**
	 * Posts a new order and returns the backend's copy. For every item, the loop nulls the
	 * option-group links on each option and on its parent option, and clears the options list on
	 * its parent option group. This changes the caller's objects in place, so the caller's order
	 * no longer holds those links afterwards. Items with a null or empty option list are skipped,
	 * but getOrderItems itself must not return null or the loop throws. RestTemplate then
	 * serializes this same trimmed object for the POST.
	 */
	public CustomerOrder createCustomerOrder(CustomerOrder customerOrder) throws Exception {

		// Cut the back references between options and option groups before serializing
		for (OrderItem orderItem : customerOrder.getOrderItems()) {
			if (orderItem.getOrderItemOptions() == null || orderItem.getOrderItemOptions().size() == 0) {
				// Do nothing
			} else {
				for (OrderItemOption orderItemOption : orderItem.getOrderItemOptions()) {
					// getOption() must be non-null for every option, because it is dereferenced
					// without the null check that the parent option and parent group get.
					orderItemOption.getOption().setOptionGroups(null);
					if (orderItemOption.getParentOption() != null) {
						orderItemOption.getParentOption().setOptionGroups(null);
					}
					if (orderItemOption.getParentOptionGroup() != null) {
						orderItemOption.getParentOptionGroup().setOptions(null);
					}
				}
			}

		}

		// Gson renders the trimmed order here only for the standard-output print below; the POST
		// body is produced separately by the RestTemplate's message converters from the
		// customerOrder object.
		Gson gson = new Gson();
		String json = gson.toJson(customerOrder);

		System.out.println("//////////////////////////");
		System.out.println(json);

		final String url = "https://api.orders-backend.example/rest/customer-order";

		return this.restTemplate.postForObject(url, customerOrder, CustomerOrder.class);

	}

	public CustomerOrder updateCustomerOrderOrderDateAndStatus(CustomerOrder customerOrder) {
		final String url = "https://api.orders-backend.example/rest/customer-order/update-orderdate-status";

		return this.restTemplate.postForObject(url, customerOrder, CustomerOrder.class);

	}

	/**
	 * Builds the query with UriComponentsBuilder so that excludeFields is added only when it is
	 * non-null. For example, id 42 with "orderItems" gives
	 * .../customerorders/42?excludeFields=orderItems, while null gives the bare path. An empty
	 * string is still added, unlike in findCustomerOrders, which requires text.
	 */
	public CustomerOrder findCustomerOrderByID(Integer id, String excludeFields) throws Exception {

		final String url = "https://api.orders-backend.example/api/v1/customerorders/" + id;

		MultiValueMap<String, String> uriVariables = new LinkedMultiValueMap<>();

		if (excludeFields != null) {
			uriVariables.add("excludeFields", excludeFields);
		}

		UriComponents builder = UriComponentsBuilder.fromHttpUrl(url).queryParams(uriVariables).build();

		// The built URI passes through CommonUtil.getDecodeUrl, and that result is the URL
		// actually requested.
		CustomerOrder customerOrder = this.restTemplate.getForObject(CommonUtil.getDecodeUrl(builder.toUri()),
				CustomerOrder.class);

		return customerOrder;
	}

	public CustomerOrder updateCustomerOrderPaymentGatewayReference(CustomerOrder customerOrder) {
		final String url = "https://api.orders-backend.example/rest/customer-order/update-paymentgatewayreference";

		return this.restTemplate.postForObject(url, customerOrder, CustomerOrder.class);

	}

	/**
	 * Posts the DataTables request as the body. The three findCustomerOrdersBy* methods below
	 * follow the same pattern and differ only by the id placed in the path.
	 */
	public DataTablesResponse<CustomerOrder> findAll(DataTablesRequest dataTablesRequest) {

		final String url = "https://api.orders-backend.example/rest/customer-order/find-all";
		DataTablesResponse<CustomerOrder> dataTablesResponseJson = this.restTemplate.postForObject(url,
				dataTablesRequest, DataTablesResponse.class);

		return dataTablesResponseJson;
	}

	/**
	 * Reads both the order id and the customer id from the given order into the path; for example,
	 * id 15 and customer 3 give .../customerorder/15/customer/3. The date comes back as the raw
	 * response string and is not parsed.
	 */
	public String findLastOrderDateByIdAndCustomerId(CustomerOrder customerOrder) {

		final String url = "https://api.orders-backend.example/rest/customer-order/get-last-orderdate/customerorder/"
				+ customerOrder.getId() + "/customer/" + customerOrder.getCustomerId();
		String lastOrderDateStr = this.restTemplate.getForObject(url, String.class);

		return lastOrderDateStr;
	}

	/**
	 * An empty JSON array yields an empty list. If the response body is empty, getForObject
	 * returns null and Arrays.asList then throws NullPointerException; the same holds for every
	 * array-returning method here.
	 */
	public Collection<CustomerOrder> findAllNotPrintedAndProcessedOrdersByBranchId(Integer branchId) {

		final String url = "https://api.orders-backend.example/rest/customer-order/get-all-processed-and-notprinted-orders/branch/"
				+ branchId;
		CustomerOrder[] customerOrders = this.restTemplate.getForObject(url, CustomerOrder[].class);

		return Arrays.asList(customerOrders);
	}

	/**
	 * The chart type goes straight into the path. The three bar-chart methods share this prefix
	 * and differ only in the /company/ or /store/ suffix.
	 */
	public Collection<OrdersBarChartResponse> findOrdersBarChartDataByAllCompanies(String barChartType) {

		final String url = "https://api.orders-backend.example/rest/customer-order/find-orders-barchart-data/chart-type/"
				+ barChartType;
		OrdersBarChartResponse[] barChartData = this.restTemplate.getForObject(url, OrdersBarChartResponse[].class);
		return Arrays.asList(barChartData);

	}

	public Collection<OrdersBarChartResponse> findOrdersBarChartDataByCompanyId(String barChartType, Integer companyId) {

		final String url = "https://api.orders-backend.example/rest/customer-order/find-orders-barchart-data/chart-type/"
				+ barChartType + "/company/" + companyId;
		OrdersBarChartResponse[] barChartData = this.restTemplate.getForObject(url, OrdersBarChartResponse[].class);
		return Arrays.asList(barChartData);

	}

	public Collection<OrdersBarChartResponse> findOrdersBarChartDataByStoreId(String barChartType, Integer storeId) {

		final String url = "https://api.orders-backend.example/rest/customer-order/find-orders-barchart-data/chart-type/"
				+ barChartType + "/store/" + storeId;
		OrdersBarChartResponse[] barChartData = this.restTemplate.getForObject(url, OrdersBarChartResponse[].class);
		return Arrays.asList(barChartData);
	}

	public DataTablesResponse<CustomerOrder> findCustomerOrdersByBranchId(Integer branchId,
			DataTablesRequest dataTablesRequest) {
		final String url = "https://api.orders-backend.example/rest/customer-order/branch/" + branchId;

		DataTablesResponse<CustomerOrder> dataTablesResponseJson = this.restTemplate.postForObject(url,
				dataTablesRequest, DataTablesResponse.class);

		return dataTablesResponseJson;
	}

	public DataTablesResponse<CustomerOrder> findCustomerOrdersByCompanyId(Integer companyId,
			DataTablesRequest dataTablesRequest) {
		final String url = "https://api.orders-backend.example/rest/customer-order/company/" + companyId;

		DataTablesResponse<CustomerOrder> dataTablesResponseJson = this.restTemplate.postForObject(url,
				dataTablesRequest, DataTablesResponse.class);

		return dataTablesResponseJson;
	}

	public DataTablesResponse<CustomerOrder> findCustomerOrdersByCustomerId(Integer customerId,
			DataTablesRequest dataTablesRequest) {
		final String url = "https://api.orders-backend.example/rest/customer-order/customer/" + customerId;

		DataTablesResponse<CustomerOrder> dataTablesResponseJson = this.restTemplate.postForObject(url,
				dataTablesRequest, DataTablesResponse.class);

		return dataTablesResponseJson;
	}

	/**
	 * Unlike findCustomerOrders, this method fixes orderStatus to PROCESSED and concatenates the
	 * query by hand, so a null offset or limit appears as the text "null". For example, customer
	 * 7, offset 20 and limit 10 give .../customer/7?orderStatus=PROCESSED&offset=20&limit=10.
	 */
	public Collection<CustomerOrder> findCustomerOrdersByCustomerIdGetRequest(Integer customerId, Integer offset,
			Integer limit) throws Exception {

		final String url = "https://api.orders-backend.example/rest/customer-order/customer/" + customerId
				+ "?orderStatus=PROCESSED&offset=" + offset + "&limit=" + limit;
		CustomerOrder[] customerOrders = this.restTemplate.getForObject(url, CustomerOrder[].class);

		return Arrays.asList(customerOrders);

	}

	/**
	 * The customer object is the only input, so any ids the endpoint needs must already be set on
	 * it; the subtotal comes back as a BigDecimal.
	 */
	public BigDecimal getSubTotalByCustomerIdAndBranchId(Customer customer) {
		final String url = "https://api.orders-backend.example/rest/customer-order/subtotal";

		return this.restTemplate.postForObject(url, customer, BigDecimal.class);
	}

	public String getLastOrderDateByCustomerIdAndBranchId(Integer customerId, Integer branchId) {
		final String url = "https://api.orders-backend.example/rest/customer-order/get-last-orderdate/customer/" + customerId
				+ "/branch/" + branchId;
		return this.restTemplate.getForObject(url, String.class);
	}

	/**
	 * The three last-order-id getters differ only in scope: a branch path, a company path, or no
	 * suffix for all companies. A missing body comes back as a null Integer.
	 */
	public Integer getLastOrderIdByBranchId(Integer branchId) {
		final String url = "https://api.orders-backend.example/rest/customer-order/get-last-orderid/branch/" + branchId;
		return this.restTemplate.getForObject(url, Integer.class);
	}

	public Integer getLastOrderIdByCompanyId(Integer companyId) {
		final String url = "https://api.orders-backend.example/rest/customer-order/get-last-orderid/company/" + companyId;
		return this.restTemplate.getForObject(url, Integer.class);
	}

	public Integer getLastOrderIdByAllCompanies() {
		final String url = "https://api.orders-backend.example/rest/customer-order/get-last-orderid";
		return this.restTemplate.getForObject(url, Integer.class);
	}

	/**
	 * The HTML is rendered by the backend. The order id is sent both in the path and inside the
	 * DTO body, together with the customer and company locales. The two HTML getters below repeat
	 * this shape with their own DTO types and endpoints.
	 */
	public String getShoppingCartMenuHtmlByCustomerOrderId(Integer customerOrderId, Locale customerLocale,
			Locale companyLocale) {

		final String url = "https://api.orders-backend.example/rest/customer-order/get-shoppingcartmenu-html/customer-order/"
				+ customerOrderId;

		GetShoppingCartMenuHtmlDTO getShoppingCartMenuHtmlDTO = new GetShoppingCartMenuHtmlDTO();
		getShoppingCartMenuHtmlDTO.setCustomerOrderId(customerOrderId);
		getShoppingCartMenuHtmlDTO.setCustomerLocale(customerLocale);
		getShoppingCartMenuHtmlDTO.setCompanyLocale(companyLocale);

		return this.restTemplate.postForObject(url, getShoppingCartMenuHtmlDTO, String.class);
	}

	public String getOrderDetailsHtmlByCustomerOrderId(Integer customerOrderId, Locale customerLocale,
			Locale companyLocale) {

		final String url = "https://api.orders-backend.example/rest/customer-order/get-orderdetails-html/customer-order/"
				+ customerOrderId;

		GetOrderDetailsHtmlDTO getOrderDetailsHtmlDTO = new GetOrderDetailsHtmlDTO();
		getOrderDetailsHtmlDTO.setCustomerOrderId(customerOrderId);
		getOrderDetailsHtmlDTO.setCustomerLocale(customerLocale);
		getOrderDetailsHtmlDTO.setCompanyLocale(companyLocale);

		return this.restTemplate.postForObject(url, getOrderDetailsHtmlDTO, String.class);
	}

	public String getOrderItemDetailsHtmlByCustomerOrderId(Integer customerOrderId, Locale customerLocale,
			Locale companyLocale) {

		final String url = "https://api.orders-backend.example/rest/customer-order/get-orderitemdetails-html/customer-order/"
				+ customerOrderId;

		GetOrderItemDetailsHtmlDTO getOrderItemDetailsHtmlDTO = new GetOrderItemDetailsHtmlDTO();
		getOrderItemDetailsHtmlDTO.setCustomerOrderId(customerOrderId);
		getOrderItemDetailsHtmlDTO.setCustomerLocale(customerLocale);
		getOrderItemDetailsHtmlDTO.setCompanyLocale(companyLocale);

		return this.restTemplate.postForObject(url, getOrderItemDetailsHtmlDTO, String.class);

	}

	/**
	 * The Boolean response is unboxed to boolean on return, so a null body throws
	 * NullPointerException instead of reading as false; hasPlacedCustomerOrder behaves the same
	 * way.
	 */
	public boolean transIDExists(String transactionId) throws Exception {

		final String url = "https://api.orders-backend.example/rest/customer-order/transid-exists/" + transactionId;

		return this.restTemplate.getForObject(url, Boolean.class);
	}

	public boolean hasPlacedCustomerOrder(Integer customerId) throws Exception {

		final String url = "https://api.orders-backend.example/rest/customer-order/has-placed-order/" + customerId;

		return this.restTemplate.getForObject(url, Boolean.class);
	}

	/**
	 * PUT returns no body, so success is shown only by the absence of an exception.
	 */
	public void updatePrintingStatusPrintedById(CustomerOrder customerOrder) {
		final String url = "https://api.orders-backend.example/rest/customer-order/update-printingstatus-printed";

		this.restTemplate.put(url, customerOrder);

	}

	/**
	 * Packs all nine arguments into one SendOrderDTO and sends it with PUT. Nothing is returned,
	 * so a failure surfaces only as a RestTemplate exception.
	 */
	public void sendOrder(ShoppingCart shoppingCart, Company company, Branch branch, Customer customer,
			CustomerOrder customerOrder, PaymentMethod paymentMethod, String lastOrderDate, Locale companyLocale,
			Locale customerLocale) throws Exception {

		SendOrderDTO sendOrderDTO = new SendOrderDTO();
		sendOrderDTO.setShoppingCart(shoppingCart);
		sendOrderDTO.setCompany(company);
		sendOrderDTO.setBranch(branch);
		sendOrderDTO.setCustomer(customer);
		sendOrderDTO.setCustomerOrder(customerOrder);
		sendOrderDTO.setPaymentMethod(paymentMethod);
		sendOrderDTO.setLastOrderDate(lastOrderDate);
		sendOrderDTO.setCompanyLocale(companyLocale);
		sendOrderDTO.setCustomerLocale(customerLocale);

		final String url = "https://api.orders-backend.example/rest/customer-order/send-order";

		this.restTemplate.put(url, sendOrderDTO);

	}

	/**
	 * Builds the v1 query from whichever filters are present. Numeric filters are skipped only
	 * when null; string filters are skipped when StringUtils.hasText is false, that is, null,
	 * empty or whitespace. LinkedMultiValueMap keeps insertion order, so toDate is added before
	 * fromDate. For example, offset 0, limit 10, companyId 5, orderStatus "PROCESSED" and source "
	 * " give ?offset=0&limit=10&companyID=5&orderStatus=PROCESSED.
	 */
	public Collection<CustomerOrder> findCustomerOrders(Integer offset, Integer limit, Integer companyId,
			Integer branchId, Integer customerId, String transId, String orderByColumn, String order, String orderStatus,
			String orderConfirmationStatus, String orderType, String paymentType, String source, String fromDate,
			String toDate, String excludeFields) throws Exception {

		StringBuilder url = new StringBuilder().append("https://api.orders-backend.example/api/v1/customerorders");

		MultiValueMap<String, String> uriVariables = new LinkedMultiValueMap<>();

		if (offset != null) {
			uriVariables.add("offset", String.valueOf(offset));
		}
		if (limit != null) {
			uriVariables.add("limit", String.valueOf(limit));
		}

		if (companyId != null) {
			uriVariables.add("companyID", String.valueOf(companyId));
		}

		if (branchId != null) {
			uriVariables.add("branchID", String.valueOf(branchId));
		}

		if (customerId != null) {
			uriVariables.add("customerID", String.valueOf(customerId));
		}

		if (StringUtils.hasText(transId)) {
			uriVariables.add("transID", transId);
		}

		if (StringUtils.hasText(orderByColumn)) {
			uriVariables.add("orderByColumn", orderByColumn);
		}

		if (StringUtils.hasText(order)) {
			uriVariables.add("order", order);
		}

		if (StringUtils.hasText(orderStatus)) {
			uriVariables.add("orderStatus", orderStatus);
		}

		if (StringUtils.hasText(orderConfirmationStatus)) {
			uriVariables.add("orderConfirmationStatus", orderConfirmationStatus);
		}

		if (StringUtils.hasText(orderType)) {
			uriVariables.add("orderType", orderType);
		}

		if (StringUtils.hasText(paymentType)) {
			uriVariables.add("paymentType", paymentType);
		}

		if (StringUtils.hasText(source)) {
			uriVariables.add("source", source);
		}

		if (StringUtils.hasText(toDate)) {
			uriVariables.add("toDate", toDate);
		}

		if (StringUtils.hasText(fromDate)) {
			uriVariables.add("fromDate", fromDate);
		}

		if (StringUtils.hasText(excludeFields)) {
			uriVariables.add("excludeFields", excludeFields);
		}

		// Built and passed through CommonUtil.getDecodeUrl the same way as in
		// findCustomerOrderByID.
		UriComponents builder = UriComponentsBuilder.fromHttpUrl(url.toString()).queryParams(uriVariables).build();

		CustomerOrder[] customerOrders = this.restTemplate.getForObject(CommonUtil.getDecodeUrl(builder.toUri()),
				CustomerOrder[].class);

		return Arrays.asList(customerOrders);

	}
}
