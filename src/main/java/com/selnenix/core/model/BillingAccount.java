/*
 * Holds one billing account's configuration: a threshold, an int charge mode, percentage, fixed
 * and minimum fees as BigDecimal, a period string and an external reference. It points to its
 * branch, billing processor and billing company by Integer ids only, while BillingCompany holds
 * the reverse link as a collection of these objects. No fee arithmetic happens here, so callers
 * decide how the fields combine.
 */
package com.selnenix.core.model;

import java.math.BigDecimal;

public class BillingAccount extends Persistable {

	private Integer branchId;
	private Integer billingProcessorId;
	private Integer billingCompanyId;
	private String externalRef;
	private BigDecimal threshold;
	/**
	 * Primitive, so an unset mode reads as 0 rather than null, unlike the BigDecimal fee fields.
	 */
	private int chargeMode;
	private BigDecimal percentageFee;
	private BigDecimal fixedFee;
	private BigDecimal minimumFee;
	private String period;
	
	public String getExternalRef() {
		return externalRef;
	}

	public void setExternalRef(String externalRef) {
		this.externalRef = externalRef;
	}

	public BigDecimal getThreshold() {
		return threshold;
	}

	public void setThreshold(BigDecimal threshold) {
		this.threshold = threshold;
	}

	public int getChargeMode() {
		return chargeMode;
	}

	public void setChargeMode(int chargeMode) {
		this.chargeMode = chargeMode;
	}

	public BigDecimal getPercentageFee() {
		return percentageFee;
	}

	public void setPercentageFee(BigDecimal percentageFee) {
		this.percentageFee = percentageFee;
	}

	public BigDecimal getFixedFee() {
		return fixedFee;
	}

	public void setFixedFee(BigDecimal fixedFee) {
		this.fixedFee = fixedFee;
	}

	public BigDecimal getMinimumFee() {
		return minimumFee;
	}

	public void setMinimumFee(BigDecimal minimumFee) {
		this.minimumFee = minimumFee;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}
	
	public Integer getBillingCompanyId() {
		return billingCompanyId;
	}

	public void setBillingCompanyId(final Integer billingCompanyId) {
		this.billingCompanyId = billingCompanyId;
	}

	public Integer getBillingProcessorId() {
		return billingProcessorId;
	}

	public void setBillingProcessorId(Integer billingProcessorId) {
		this.billingProcessorId = billingProcessorId;
	}

	/**
	 * Equal only when both ids are non-null and equal, so an account with a null id matches
	 * nothing, not even itself.
	 */
	@Override
	public boolean equals(final Object that) {
		return that instanceof BillingAccount && getId() != null && getId().equals(((BillingAccount)that).getId());
	}
	
	/**
	 * Adds the class hash to the id hash, or uses Persistable's hashCode while the id is null.
	 */
	@Override
	public int hashCode() {
		return getId() != null ? (this.getClass().hashCode() + getId().hashCode()) : super.hashCode();
	}
}
