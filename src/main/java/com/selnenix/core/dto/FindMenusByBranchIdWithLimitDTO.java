/*
 * Adds a DataTablesRequest to the branch-id and menu active/archive criteria, so the filter values
 * and the table request travel together. All four fields start null and are stored without checks.
 */
package com.selnenix.core.dto;

import com.selnenix.core.request.DataTablesRequest;

public class FindMenusByBranchIdWithLimitDTO {
	private Integer branchId;
	private Boolean menuActive;
	private Boolean menuArchive;
	/**
	 * Held by reference, so changes the caller makes to the request after setting it stay visible
	 * through this object.
	 */
	private DataTablesRequest dataTablesRequest;

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	public Boolean getMenuActive() {
		return menuActive;
	}

	public void setMenuActive(Boolean menuActive) {
		this.menuActive = menuActive;
	}

	public Boolean getMenuArchive() {
		return menuArchive;
	}

	public void setMenuArchive(Boolean menuArchive) {
		this.menuArchive = menuArchive;
	}

	public DataTablesRequest getDataTablesRequest() {
		return dataTablesRequest;
	}

	public void setDataTablesRequest(DataTablesRequest dataTablesRequest) {
		this.dataTablesRequest = dataTablesRequest;
	}
}
