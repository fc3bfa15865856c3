/*
 * Carries a category id with menu active and archive flags for a menu lookup. The three fields are
 * independent nullable wrappers that setters store without checks, so callers decide which
 * combination to send.
 */
package com.selnenix.core.dto;

public class FindMenuByCategoryIdDTO {
	private Integer categoryId;
	private Boolean menuActive;
	private Boolean menuArchive;

	public Integer getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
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
