/*
 * Records one integration set up for a branch: its IntegrationType, Channel, vendor name and a
 * collection of BranchIntegrationParam values. It has the same shape as CompanyIntegration but
 * hangs off a branchId instead of a companyId, so branch-level and company-level settings live in
 * separate objects.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class BranchIntegration extends Persistable {
	private Integer branchId;
	private IntegrationType integrationType;
	private Channel channel;
	private String vendorName;
	private Collection<BranchIntegrationParam> branchIntegrationParams;

	public IntegrationType getIntegrationType() {
		return integrationType;
	}

	public void setIntegrationType(IntegrationType integrationType) {
		this.integrationType = integrationType;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public Integer getBranchId() {
		return branchId;
	}

	public void setBranchId(Integer branchId) {
		this.branchId = branchId;
	}
	
	public Collection<BranchIntegrationParam> getBranchIntegrationParams() {
		return branchIntegrationParams;
	}

	public void setBranchIntegrationParams(
			Collection<BranchIntegrationParam> branchIntegrationParams) {
		this.branchIntegrationParams = branchIntegrationParams;
	}

	/**
	 * Two instances are equal only if both carry the same non-null id; fields such as vendorName
	 * take no part.
	 */
	@Override
	public boolean equals(final Object that) {
		return that instanceof BranchIntegration && getId() != null && getId().equals(((BranchIntegration)that).getId());
	}
	
	@Override
	public int hashCode() {
		return getId() != null ? (this.getClass().hashCode() + getId().hashCode()) : super.hashCode();
	}
}
