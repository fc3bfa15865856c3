/*
 * Carries a branch and a customer order as one parameter object. Fields start null, and setters
 * keep the passed references, so the caller and this object share those instances.
 */
package com.selnenix.core.dto;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CustomerOrder;

public class CalculatePromoCodeDiscountsDTO {
	private Branch branch;
	private CustomerOrder customerOrder;

	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}

	public CustomerOrder getCustomerOrder() {
		return customerOrder;
	}

	public void setCustomerOrder(CustomerOrder customerOrder) {
		this.customerOrder = customerOrder;
	}
}
