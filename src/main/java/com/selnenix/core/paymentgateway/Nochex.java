/*
 * Stores one merchant id per branch for a payment gateway, with equality and hashing on the id
 * from Persistable. branchId is a primitive int, so an unset branch reads as 0 rather than null.
 */
package com.selnenix.core.paymentgateway;

import com.selnenix.core.model.Persistable;

public class Nochex extends Persistable {
	private String merchantId;
	private int branchId;

	public int getBranchId() {
		return branchId;
	}

	public void setBranchId(int branchId) {
		this.branchId = branchId;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Nochex) && (getId() != null) && getId().equals(((Nochex) o).getId());
	}

	@Override
	public int hashCode() {
		if (getId() != null)
			return getClass().hashCode() + getId().hashCode();
		return super.hashCode();
	}
}
