/*
 * Bundles a branch id, an order type, a minutes-before-close count and a time-zone id as one
 * argument. The count is a nullable Integer with no range check.
 */
package com.selnenix.core.dto;

public class IsBranchServingNowDTO {
	private Integer branchId;
	private String orderType;
	private Integer minsBeforeClose;
	/**
	 * Held as a raw string and never parsed here, so an invalid zone id passes through unchanged.
	 */
	private String timeZoneId;

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}

	public String getOrderType() {
		return orderType;
	}

	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}

	public Integer getMinsBeforeClose() {
		return minsBeforeClose;
	}

	public void setMinsBeforeClose(Integer minsBeforeClose) {
		this.minsBeforeClose = minsBeforeClose;
	}

	public String getTimeZoneId() {
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}
}
