/*
 * Pairs a password string with a customer id as plain nullable properties. Nothing here checks
 * either value.
 */
package com.selnenix.core.request.api.v1;

public class DeleteCustomerRequest {
	private String password;
	private Integer customerId;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}
}
