/*
 * Holds one CompanyLocale as a plain nullable property. It is stored and returned as given, with
 * no checks.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.CompanyLocale;

public class CreateCompanyLocaleRequest {
	private CompanyLocale companyLocale;

	public CompanyLocale getCompanyLocale() {
		return companyLocale;
	}

	public void setCompanyLocale(CompanyLocale companyLocale) {
		this.companyLocale = companyLocale;
	}
}
