/*
 * Records one integration for a company: IntegrationType, Channel, vendor name and a collection of
 * CompanyIntegrationParam values, tied to its company by an Integer companyId. Company reaches
 * these through its companyIntegrations collection, while BranchIntegration holds the same kind of
 * setting per branch.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class CompanyIntegration extends Persistable {
	private Integer companyId;
	private IntegrationType integrationType;
	private Channel channel;
	private String vendorName;
	private Collection<CompanyIntegrationParam> companyIntegrationParams;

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

	public Integer getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Integer companyId) {
		this.companyId = companyId;
	}
	
	public Collection<CompanyIntegrationParam> getCompanyIntegrationParams() {
		return companyIntegrationParams;
	}

	public void setCompanyIntegrationParams(
			Collection<CompanyIntegrationParam> companyIntegrationParams) {
		this.companyIntegrationParams = companyIntegrationParams;
	}

	/**
	 * Equality rests only on a non-null id, so two integrations with identical settings but
	 * different or missing ids are unequal.
	 */
	@Override
	public boolean equals(final Object that) {
		return that instanceof CompanyIntegration && getId() != null && getId().equals(((CompanyIntegration)that).getId());
	}
	
	@Override
	public int hashCode() {
		return getId() != null ? (this.getClass().hashCode() + getId().hashCode()) : super.hashCode();
	}
}
