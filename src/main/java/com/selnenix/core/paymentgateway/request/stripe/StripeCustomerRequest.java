/*
 * Carries email, token, default source and Stripe customer ID next to the local customer and
 * branch IDs, and is shared by the create and update customer wrappers; it is a plain mutable bean
 * with no validation.
 */
package com.selnenix.core.paymentgateway.request.stripe;

public class StripeCustomerRequest {
	private String email;
	private String token;
	private String defaultSource;
	/**
	 * The Stripe customer ID is a String while the local customerID below is an Integer, so the
	 * two identifiers cannot be mixed up by type.
	 */
	private String stripeCustomerID;
	private Integer customerID;
	private Integer branchID;
	
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getDefaultSource() {
		return defaultSource;
	}
	public void setDefaultSource(String defaultSource) {
		this.defaultSource = defaultSource;
	}
	public String getStripeCustomerID() {
		return stripeCustomerID;
	}
	public void setStripeCustomerID(String stripeCustomerID) {
		this.stripeCustomerID = stripeCustomerID;
	}
	public Integer getCustomerID() {
		return customerID;
	}
	public void setCustomerID(Integer customerID) {
		this.customerID = customerID;
	}
	public Integer getBranchID() {
		return branchID;
	}
	public void setBranchID(Integer branchID) {
		this.branchID = branchID;
	}
}
