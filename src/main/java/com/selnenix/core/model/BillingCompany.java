/*
 * Names a billing company and holds its processors and accounts as object collections; each
 * BillingProcessor and BillingAccount points back only through its billingCompanyId, so the two
 * sides must be kept in step by whoever sets them.
 */
package com.selnenix.core.model;

import java.util.Collection;

public class BillingCompany extends Persistable {
	private String name;
	private Collection<BillingProcessor> billingProcessors;
	private Collection<BillingAccount> billingAccounts;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Collection<BillingProcessor> getBillingProcessors() {
		return billingProcessors;
	}
	
	public void setBillingProcessors(Collection<BillingProcessor> billingProcessors) {
		this.billingProcessors = billingProcessors;
	}
	
	public Collection<BillingAccount> getBillingAccounts() {
		return billingAccounts;
	}

	public void setBillingAccounts(Collection<BillingAccount> billingAccounts) {
		this.billingAccounts = billingAccounts;
	}

	/**
	 * Id-based equality: a company with a null id equals no object.
	 */
	@Override
	public boolean equals(final Object that) {
		return that instanceof BillingCompany && getId() != null && getId().equals(((BillingCompany)that).getId());
	}
	
	@Override
	public int hashCode() {
		return getId() != null ? (this.getClass().hashCode() + getId().hashCode()) : super.hashCode();
	}
}
