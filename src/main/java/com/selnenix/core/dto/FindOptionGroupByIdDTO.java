/*
 * Holds an option group id plus active and archive flags. Each is a nullable wrapper stored
 * without checks.
 */
package com.selnenix.core.dto;

public class FindOptionGroupByIdDTO {
	private Integer id;
	private Boolean active;
	private Boolean archive;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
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
