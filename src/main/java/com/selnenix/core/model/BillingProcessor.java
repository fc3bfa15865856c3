/*
 * Describes one billing processor under a billing company, with a name, a type string and a
 * collection of BillingProcessorParameter entries. The parent link is the Integer
 * billingCompanyId, mirrored on the parent side by BillingCompany's processor collection.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class BillingProcessor  extends Persistable {
	private Integer billingCompanyId;
	private String billingProcessorName;
	private String billingType;
	private Collection<BillingProcessorParameter> billingProcessorParameters;

	public String getBillingType() {
		return billingType;
	}

	public void setBillingType(String billingType) {
		this.billingType = billingType;
	}

	public String getBillingProcessorName() {
		return billingProcessorName;
	}

	public void setBillingProcessorName(String billingProcessorName) {
		this.billingProcessorName = billingProcessorName;
	}

	public Collection<BillingProcessorParameter> getBillingProcessorParameters() {
		return billingProcessorParameters;
	}

	/**
	 * Stores the given collection reference as is, so later changes the caller makes to it show
	 * through this object.
	 */
	public void setBillingProcessorParameters(Collection<BillingProcessorParameter> billingProcessorParameters) {
		this.billingProcessorParameters = billingProcessorParameters;
	}

	public Integer getBillingCompanyId() {
		return billingCompanyId;
	}

	public void setBillingCompanyId(Integer billingCompanyId) {
		this.billingCompanyId = billingCompanyId;
	}

	/**
	 * Matches any BillingProcessor with the same non-null id.
	 */
	@Override
	public boolean equals(final Object that) {
		return that instanceof BillingProcessor && getId() != null && getId().equals(((BillingProcessor)that).getId());
	}
	
	@Override
	public int hashCode() {
		return getId() != null ? (this.getClass().hashCode() + getId().hashCode()) : super.hashCode();
	}
}
