/*
 * Holds a category URL string, rather than a numeric id, plus menu active and archive flags. Each
 * field is nullable and stored exactly as given, with no defaults applied.
 */
package com.selnenix.core.dto;

public class FindMenuByCategoryUrlDTO {
	private String categoryUrl;
	private Boolean menuActive;
	private Boolean menuArchive;

	public String getCategoryUrl() {
		return categoryUrl;
	}

	public void setCategoryUrl(String categoryUrl) {
		this.categoryUrl = categoryUrl;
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
