/*
 * Lookup criteria made of a category URL plus active and archive flags. The flags are Boolean
 * objects, so each may be true, false or null, and auto-unboxing a null one throws
 * NullPointerException.
 */
package com.selnenix.core.dto;

public class FindCategoryByCategoryUrlDTO {
	private String categoryUrl;
	private Boolean active;
	private Boolean archive;

	public String getCategoryUrl() {
		return categoryUrl;
	}

	public void setCategoryUrl(String categoryUrl) {
		this.categoryUrl = categoryUrl;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getArchive() {
		return archive;
	}

	public void setArchive(Boolean archive) {
		this.archive = archive;
	}
}
