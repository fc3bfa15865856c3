/*
 * Holds an option group id plus parent-option active and archive flags. Each is a nullable wrapper
 * stored as passed.
 */
package com.selnenix.core.dto;

public class FindParentOptionByOptionGroupIdDTO {
	private Integer optioGroupId;
	private Boolean parentOptionActive;
	private Boolean parentOptionArchive;

	/**
	 * The accessors keep the field's spelling, optioGroupId, so anything that binds by property
	 * name must use that exact name.
	 */
	public Integer getOptioGroupId() {
		return optioGroupId;
	}

	public void setOptioGroupId(Integer optioGroupId) {
		this.optioGroupId = optioGroupId;
	}

	public Boolean getParentOptionActive() {
		return parentOptionActive;
	}

	public void setParentOptionActive(Boolean parentOptionActive) {
		this.parentOptionActive = parentOptionActive;
	}

	public Boolean getParentOptionArchive() {
		return parentOptionArchive;
	}

	public void setParentOptionArchive(Boolean parentOptionArchive) {
		this.parentOptionArchive = parentOptionArchive;
	}
}
