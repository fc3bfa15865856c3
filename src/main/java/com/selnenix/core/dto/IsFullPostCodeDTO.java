/*
 * Holds a company Locale and a post code string as a plain mutable bean, with getters and setters
 * that store values unchecked.
 */
package com.selnenix.core.dto;

import java.util.Locale;

public class IsFullPostCodeDTO {
	private Locale companyLocale;
	private String postCode;

	public Locale getCompanyLocale() {
		return companyLocale;
	}

	public void setCompanyLocale(Locale companyLocale) {
		this.companyLocale = companyLocale;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}
}
