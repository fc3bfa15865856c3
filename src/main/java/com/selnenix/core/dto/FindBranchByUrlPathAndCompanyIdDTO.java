/*
 * Holds a company id and a URL path as lookup criteria. Both are nullable and stored exactly as
 * given, with no trimming or validation.
 */
package com.selnenix.core.dto;

public class FindBranchByUrlPathAndCompanyIdDTO {
	private Integer companyId;
	private String urlPath;

	public Integer getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Integer companyId) {
		this.companyId = companyId;
	}

	public String getUrlPath() {
		return urlPath;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}
}
