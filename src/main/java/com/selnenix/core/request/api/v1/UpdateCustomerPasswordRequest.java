/*
 * Holds an old password and a new password as strings, plus a customer id. The class checks
 * nothing, not even that both passwords are present or that they differ.
 */
package com.selnenix.core.request.api.v1;

public class UpdateCustomerPasswordRequest {
	private String oldPassword;
	private String newPassword;
	private Integer customerId;

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public Integer getCustomerId() {
		return customerId;
	}

	public void setCustomerId(Integer customerId) {
		this.customerId = customerId;
	}
}
