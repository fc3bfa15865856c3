/*
 * Holds a branch id plus menu active and archive flags for fetching menus. Each field is a
 * nullable wrapper stored as passed, with no defaults applied here.
 */
package com.selnenix.core.dto;

public class FindMenusByBranchIdDTO {
	private Integer branchId;
	private Boolean menuActive;
	private Boolean menuArchive;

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
}
