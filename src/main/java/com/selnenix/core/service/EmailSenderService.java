/*
 * Triggers emails by handing the needed domain objects to the order backend's email-sender
 * endpoints; no mail is built locally. Each method copies its arguments into a purpose-specific
 * DTO and sends it with a PUT on the shared RestTemplate, which must be set through
 * setRestTemplate before use. PUT returns nothing, so a caller learns of a failure only through
 * the exception RestTemplate throws.
 */
package com.selnenix.core.service;

import com.selnenix.core.dto.SendOrderToBluePlusDTO;
import com.selnenix.core.dto.SendOrderToClientDTO;
import com.selnenix.core.dto.SendOrderToCustomerDTO;
import com.selnenix.core.dto.SendPasswordDTO;
import com.selnenix.core.dto.SendRegisterDetailsToCustomerDTO;
import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.ShoppingCart;

import java.util.Locale;

import org.springframework.web.client.RestTemplate;

public class EmailSenderService {

	private RestTemplate restTemplate;

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * The password mail here and the registration mail below fill the same four fields, company,
	 * branch, customer and one locale, but in different DTO types sent to different endpoints.
	 */
	public void sendPassword(Customer customer, Company company, Branch branch, Locale locale) {

		SendPasswordDTO sendPasswordDTO = new SendPasswordDTO();
		sendPasswordDTO.setCompany(company);
		sendPasswordDTO.setBranch(branch);
		sendPasswordDTO.setCustomer(customer);
		sendPasswordDTO.setLocale(locale);

		final String url = "https://api.orders-backend.example/rest/email-sender/send-password";

		this.restTemplate.put(url, sendPasswordDTO);
	}

	public void sendRegisterDetailsToCustomer(Customer customer, Company company, Branch branch, Locale locale)
			throws Exception {

		SendRegisterDetailsToCustomerDTO sendRegisterDetailsToCustomerDTO = new SendRegisterDetailsToCustomerDTO();
		sendRegisterDetailsToCustomerDTO.setCompany(company);
		sendRegisterDetailsToCustomerDTO.setBranch(branch);
		sendRegisterDetailsToCustomerDTO.setCustomer(customer);
		sendRegisterDetailsToCustomerDTO.setLocale(locale);

		final String url = "https://api.orders-backend.example/rest/email-sender/send-registrationdetails";

		this.restTemplate.put(url, sendRegisterDetailsToCustomerDTO);
	}

	/**
	 * Unlike the operator and client variants, this method carries both the customer and company
	 * locales, and it sends no payment method or previous order date.
	 */
	public void sendOrderToCustomer(ShoppingCart shoppingCart, Company company, Branch branch, Customer customer,
			CustomerOrder customerOrder, Locale customerLocale, Locale companyLocale) {

		SendOrderToCustomerDTO sendOrderToCustomerDTO = new SendOrderToCustomerDTO();
		sendOrderToCustomerDTO.setShoppingCart(shoppingCart);
		sendOrderToCustomerDTO.setCompany(company);
		sendOrderToCustomerDTO.setBranch(branch);
		sendOrderToCustomerDTO.setCustomer(customer);
		sendOrderToCustomerDTO.setCustomerOrder(customerOrder);
		sendOrderToCustomerDTO.setCustomerLocale(customerLocale);
		sendOrderToCustomerDTO.setCompanyLocale(companyLocale);

		final String url = "https://api.orders-backend.example/rest/email-sender/send-order-to-customer";

		this.restTemplate.put(url, sendOrderToCustomerDTO);

	}

	/**
	 * The previousOrderedDate argument is stored as the DTO's lastOrderDate. Only the customer
	 * locale is sent, through setLocale, and the DTO goes to the send-order-to-operator endpoint.
	 */
	public void sendOrderToBluePlus(ShoppingCart shoppingCart, Company company, Branch branch, Customer customer,
			CustomerOrder customerOrder, PaymentMethod paymentMethod, String previousOrderedDate, Locale customerLocale) {

		SendOrderToBluePlusDTO sendOrderToBluePlusDTO = new SendOrderToBluePlusDTO();
		sendOrderToBluePlusDTO.setShoppingCart(shoppingCart);
		sendOrderToBluePlusDTO.setCompany(company);
		sendOrderToBluePlusDTO.setBranch(branch);
		sendOrderToBluePlusDTO.setCustomer(customer);
		sendOrderToBluePlusDTO.setCustomerOrder(customerOrder);
		sendOrderToBluePlusDTO.setPaymentMethod(paymentMethod);
		sendOrderToBluePlusDTO.setLastOrderDate(previousOrderedDate);
		sendOrderToBluePlusDTO.setLocale(customerLocale);

		final String url = "https://api.orders-backend.example/rest/email-sender/send-order-to-operator";

		this.restTemplate.put(url, sendOrderToBluePlusDTO);

	}

	/**
	 * Fills the same eight fields as sendOrderToBluePlus, but in a SendOrderToClientDTO sent to
	 * the send-order-to-client endpoint. The two mails differ only in which endpoint receives
	 * them.
	 */
	public void sendOrderToClient(ShoppingCart shoppingCart, Company company, Branch branch, Customer customer,
			CustomerOrder customerOrder, PaymentMethod paymentMethod, String previousOrderedDate, Locale customerLocale) {
		
		SendOrderToClientDTO sendOrderToClientDTO = new SendOrderToClientDTO();
		sendOrderToClientDTO.setShoppingCart(shoppingCart);
		sendOrderToClientDTO.setCompany(company);
		sendOrderToClientDTO.setBranch(branch);
		sendOrderToClientDTO.setCustomer(customer);
		sendOrderToClientDTO.setCustomerOrder(customerOrder);
		sendOrderToClientDTO.setPaymentMethod(paymentMethod);
		sendOrderToClientDTO.setLastOrderDate(previousOrderedDate);
		sendOrderToClientDTO.setLocale(customerLocale);

		final String url = "https://api.orders-backend.example/rest/email-sender/send-order-to-client";

		this.restTemplate.put(url, sendOrderToClientDTO);
		
	}

}
