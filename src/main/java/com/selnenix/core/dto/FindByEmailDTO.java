/*
 * Pairs an email string with a company id for a lookup. The email is stored as given, with no case
 * folding or checks.
 */
package com.selnenix.core.dto;

public class FindByEmailDTO {
	private String email;
	private Integer companyId;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Integer getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Integer companyId) {
		this.companyId = companyId;
	}
}
