/*
 * Holds one Branch, stored and returned as given, with no checks.
 */
package com.selnenix.core.request.api.v1;

import com.selnenix.core.model.Branch;

public class CreateBranchRequest {
	private Branch branch;

	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch branch) {
		this.branch = branch;
	}
}
