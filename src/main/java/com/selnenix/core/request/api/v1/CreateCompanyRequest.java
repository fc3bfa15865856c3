/*
 * Holds one Company, stored and returned as given, with no checks.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Company;

public class CreateCompanyRequest {
	private Company company;

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}
}
