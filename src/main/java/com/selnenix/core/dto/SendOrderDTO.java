/*
 * Gathers what one order-sending call needs: cart, company, branch, customer, order, payment
 * method, a last order date and two locales. Every field is a plain reference that starts null,
 * and setters store it without copying, so this object shares state with the objects the caller
 * still holds.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.model.CustomerOrder;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.ShoppingCart;
import java.util.Locale;

public class SendOrderDTO {
	private ShoppingCart shoppingCart;
	private Company company;
	private Branch branch;
	private Customer customer;
	private CustomerOrder customerOrder;
	private PaymentMethod paymentMethod;
	/**
	 * Held as a String rather than a date type, so its format is whatever the caller supplies, and
	 * nothing here parses it.
	 */
	private String lastOrderDate;
	/**
	 * The company and customer locales are separate fields, so a consumer that needs both must
	 * have both set.
	 */
	private Locale companyLocale;
	private Locale customerLocale;

	public ShoppingCart getShoppingCart() {
		return shoppingCart;
	}

	public void setShoppingCart(ShoppingCart shoppingCart) {
		this.shoppingCart = shoppingCart;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public CustomerOrder getCustomerOrder() {
		return customerOrder;
	}

	public void setCustomerOrder(CustomerOrder customerOrder) {
		this.customerOrder = customerOrder;
	}

	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public String getLastOrderDate() {
		return lastOrderDate;
	}

	public void setLastOrderDate(String lastOrderDate) {
		this.lastOrderDate = lastOrderDate;
	}

	public Locale getCompanyLocale() {
		return companyLocale;
	}

	public void setCompanyLocale(Locale companyLocale) {
		this.companyLocale = companyLocale;
	}

	public Locale getCustomerLocale() {
		return customerLocale;
	}

	public void setCustomerLocale(Locale customerLocale) {
		this.customerLocale = customerLocale;
	}
}
